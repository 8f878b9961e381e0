// Stand-in for Cloth Config's screen: its categories in order; Save hands each entry's value to its save consumer.
package me.shedaniel.clothconfig2.gui;

import java.util.List;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class ClothConfigScreen extends class_437 {
    private final class_437 parent;
    private final List<ConfigCategory> categories;
    private final Runnable savingRunnable;

    public ClothConfigScreen(class_437 parent, class_2561 title, List<ConfigCategory> categories, Runnable savingRunnable) {
        super(title);
        this.parent = parent;
        this.categories = categories;
        this.savingRunnable = savingRunnable;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        for (ConfigCategory category : categories) {
            category.render(context);
        }
    }

    /** Sets the entry labelled by {@code translationKey} to the offered value written as {@code raw}, unsaved. */
    public void set(String translationKey, String raw) {
        class_2561 label = class_2561.method_43471(translationKey);
        categories.stream()
                .flatMap(category -> category.getEntries().stream())
                .filter(entry -> entry.isLabelled(label))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no entry " + translationKey))
                .select(raw);
    }

    public void save() {
        for (ConfigCategory category : categories) {
            category.getEntries().forEach(AbstractConfigListEntry::save);
        }
        savingRunnable.run();
        method_25419();
    }

    @Override
    public void method_25419() {
        class_310.method_1551().method_1507(parent);
    }
}
