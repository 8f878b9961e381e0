/*
 * Holds the mod's shared logger and, on init, logs one startup line naming the current platform
 * target.
 */
package com.brarilia.catchindicator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CatchIndicator {
    public static final Logger LOGGER = LoggerFactory.getLogger("catchindicator");

    private CatchIndicator() {
    }

    public static void init() {
        LOGGER.info("Catch Indicator started on {}", PlatformMethods.getCurrentTarget());
    }
}
