// Stand-in for Cloth Config's AbstractConfigListEntry: one setting on the screen, with the values it offers.
package me.shedaniel.clothconfig2.api;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Cloth Config's AbstractConfigListEntry is abstract, with one subclass per kind of entry. This
 * stub is instead a single final class that chooses its value from a fixed list.
 */
public final class AbstractConfigListEntry<T> {
    private final class_2561 label;
    private final class_2561 tooltip;
    private final T defaultValue;
    private final List<T> values;
    private final Function<T, class_2561> nameProvider;
    private final Consumer<T> saveConsumer;
    private T value;

    public AbstractConfigListEntry(class_2561 label, class_2561 tooltip, T defaultValue, List<T> values, T value,
                                   Function<T, class_2561> nameProvider, Consumer<T> saveConsumer) {
        this.label = label;
        this.tooltip = tooltip;
        this.defaultValue = defaultValue;
        this.values = values;
        this.value = value;
        this.nameProvider = nameProvider;
        this.saveConsumer = saveConsumer;
    }

    public boolean isLabelled(class_2561 text) {
        return label.equals(text);
    }

    /** Picks the offered value written as {@code raw}. */
    public void select(String raw) {
        value = values.stream()
                .filter(candidate -> String.valueOf(candidate).equals(raw))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(raw + " is not one of " + values));
    }

    public void save() {
        saveConsumer.accept(value);
    }

    void render(class_332 context) {
        var line = label.method_27661()
                .method_10852(class_2561.method_43470(": "))
                .method_10852(nameProvider.apply(value));
        if (!Objects.equals(value, defaultValue)) {
            line.method_10852(class_2561.method_43470(" (default: ")).method_10852(nameProvider.apply(defaultValue))
                    .method_10852(class_2561.method_43470(")"));
        }
        context.method_27535(class_310.method_1551().field_1772, line, 0, 0, 0xFFFFFF);
        if (tooltip != null) {
            context.method_27535(class_310.method_1551().field_1772, tooltip, 0, 0, 0xA0A0A0);
        }
    }
}
