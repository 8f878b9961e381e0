// Stand-in for Cloth Config's field builders (BooleanToggleBuilder, SelectorBuilder).
package me.shedaniel.clothconfig2.impl.builders;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import net.minecraft.class_2561;

public final class FieldBuilder<T> {
    private final class_2561 label;
    private final List<T> values;
    private final T value;
    private T defaultValue;
    private class_2561 tooltip;
    private Function<T, class_2561> nameProvider = value -> class_2561.method_43470(String.valueOf(value));
    private Consumer<T> saveConsumer = value -> {
    };

    public FieldBuilder(class_2561 label, List<T> values, T value) {
        this.label = label;
        this.values = values;
        this.value = value;
    }

    public FieldBuilder<T> setDefaultValue(T defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    public FieldBuilder<T> setTooltip(class_2561 tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    public FieldBuilder<T> setNameProvider(Function<T, class_2561> nameProvider) {
        this.nameProvider = nameProvider;
        return this;
    }

    public FieldBuilder<T> setSaveConsumer(Consumer<T> saveConsumer) {
        this.saveConsumer = saveConsumer;
        return this;
    }

    public AbstractConfigListEntry<T> build() {
        return new AbstractConfigListEntry<>(label, tooltip, defaultValue, values, value, nameProvider, saveConsumer);
    }
}
