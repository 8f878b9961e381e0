// Stand-in for Minecraft's Style (class_2583): the colour, italic and font of a part of a text.
package net.minecraft;

import java.util.StringJoiner;

public record class_2583(Integer color, Boolean italic, class_2960 font) {
    public static final class_2583 field_24360 = new class_2583(null, null, null);

    public class_2583 method_36139(int rgb) {
        return new class_2583(rgb & 0xFFFFFF, italic, font);
    }

    public class_2583 method_10978(Boolean value) {
        return new class_2583(color, value, font);
    }

    public class_2583 method_27704(class_2960 value) {
        return new class_2583(color, italic, value);
    }

    // What this style leaves unset comes from the parent's, as a sibling inherits the style of the text it is appended to
    class_2583 inherit(class_2583 parent) {
        return new class_2583(
                color != null ? color : parent.color,
                italic != null ? italic : parent.italic,
                font != null ? font : parent.font);
    }

    @Override
    public String toString() {
        StringJoiner parts = new StringJoiner(",");
        if (color != null) {
            parts.add(String.format("color=#%06X", color));
        }
        if (Boolean.TRUE.equals(italic)) {
            parts.add("italic");
        }
        if (font != null) {
            parts.add("font=" + font);
        }
        return parts.toString();
    }
}
