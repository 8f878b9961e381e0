/*
 * Three discovery states, with a case-insensitive parser: "caught" gives CAUGHT, while null,
 * untrimmed or unknown text gives UNKNOWN.
 */
package com.brarilia.catchindicator.client;

public enum DiscoveryStatus {
    CAUGHT,
    SEEN,
    UNKNOWN;

    public static DiscoveryStatus fromString(String s) {
        if (s == null) {
            return UNKNOWN;
        }
        if ("CAUGHT".equalsIgnoreCase(s)) {
            return CAUGHT;
        }
        if ("SEEN".equalsIgnoreCase(s)) {
            return SEEN;
        }
        return UNKNOWN;
    }
}
