// Stand-in for Minecraft's Text (class_2561).
package net.minecraft;

import java.util.function.Function;

public interface class_2561 {
    static class_5250 method_43470(String literal) {
        return new class_5250(literal, null);
    }

    static class_5250 method_43471(String translationKey) {
        return new class_5250(null, translationKey);
    }

    static class_5250 method_43473() {
        return new class_5250("", null);
    }

    class_5250 method_27661();

    /** Writes the text out part by part: a plain part as it is, a styled one as {text|style}. */
    String describe(Function<String, String> language);
}
