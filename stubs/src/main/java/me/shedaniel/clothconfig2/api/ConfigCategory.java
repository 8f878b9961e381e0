// Stand-in for Cloth Config's ConfigCategory: a named tab of entries.
package me.shedaniel.clothconfig2.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

public final class ConfigCategory {
    final class_2561 name;
    private final List<AbstractConfigListEntry<?>> entries = new ArrayList<>();
    private class_2561 description;

    ConfigCategory(class_2561 name) {
        this.name = name;
    }

    public void setDescription(class_2561 description) {
        this.description = description;
    }

    public ConfigCategory addEntry(AbstractConfigListEntry<?> entry) {
        entries.add(entry);
        return this;
    }

    public List<AbstractConfigListEntry<?>> getEntries() {
        return entries;
    }

    public void render(class_332 context) {
        context.method_27535(class_310.method_1551().field_1772, name, 0, 0, 0xFFFFFF);
        if (description != null) {
            context.method_27535(class_310.method_1551().field_1772, description, 0, 0, 0xA0A0A0);
        }
        for (AbstractConfigListEntry<?> entry : entries) {
            entry.render(context);
        }
    }
}
