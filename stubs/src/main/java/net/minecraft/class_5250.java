// Stand-in for Minecraft's MutableText (class_5250): a literal or translatable part with a style and siblings.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.UnaryOperator;

public final class class_5250 implements class_2561 {
    private final String literal;
    private final String translationKey;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    class_5250(String literal, String translationKey) {
        this.literal = literal;
        this.translationKey = translationKey;
    }

    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
        style = styleUpdater.apply(style);
        return this;
    }

    @Override
    public class_5250 method_27661() {
        class_5250 copy = new class_5250(literal, translationKey);
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public String describe(Function<String, String> language) {
        StringBuilder out = new StringBuilder();
        describe(out, class_2583.field_24360, language);
        return out.toString();
    }

    private void describe(StringBuilder out, class_2583 parentStyle, Function<String, String> language) {
        class_2583 effective = style.inherit(parentStyle);
        String text = translationKey != null ? language.apply(translationKey) : literal;
        String styleText = effective.toString();
        out.append(text.isEmpty() || styleText.isEmpty() ? text : "{" + text + "|" + styleText + "}");
        for (class_2561 sibling : siblings) {
            ((class_5250) sibling).describe(out, effective, language);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_5250 text
                && Objects.equals(literal, text.literal)
                && Objects.equals(translationKey, text.translationKey)
                && style.equals(text.style)
                && siblings.equals(text.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(literal, translationKey, style, siblings);
    }
}
