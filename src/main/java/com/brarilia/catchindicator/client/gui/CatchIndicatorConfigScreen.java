/*
 * Builds a Cloth Config screen with General, Nameplate and Appearance tabs. Each entry shows the
 * current value from CatchIndicatorClientConfig and writes it back through a setter only when the
 * screen is saved. create() sets up the builder and has the three private helpers add their
 * categories. It then attaches a saving runnable that persists the config and makes
 * PokemonNameCache rebuild its names. The key binding and the Mod Menu integration both open this
 * screen through the same factory, and each caller supplies the screen to return to.
 */
package com.brarilia.catchindicator.client.gui;

import com.brarilia.catchindicator.client.CatchIndicatorClientConfig;
import com.brarilia.catchindicator.client.PokemonNameCache;

import me.shedaniel.clothconfig2.api.ConfigBuilder;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import me.shedaniel.clothconfig2.api.ConfigEntryBuilder;

/**
 * Builds the Cloth Config screen shown by Catch Indicator.
 */
public final class CatchIndicatorConfigScreen {
    /**
     * Private, because the class is only used through its static create factory.
     */
    private CatchIndicatorConfigScreen() {
    }

    /**
     * Builds a new screen on every call, with parent as the screen that is shown again when this
     * one closes. Values are read from the config at build time, so reopening the screen reflects
     * changes made since it was last opened.
     */
    public static net.minecraft.class_437 create(net.minecraft.class_437 parent) {
        var builder = ConfigBuilder.create()
                .setParentScreen(parent)
                .setTitle(net.minecraft.class_2561.method_43471("catchindicator.config.title"))
                .setDoesConfirmSave(true)
                .setShouldTabsSmoothScroll(true)
                .setShouldListSmoothScroll(true)
                .setAlwaysShowTabs(false)
                .setTransparentBackground(false);

        // All three helpers share one entry builder, and the order of the calls below sets the tab
        // order.
        var entryBuilder = builder.entryBuilder();
        addGeneralCategory(builder, entryBuilder);
        addNameplateCategory(builder, entryBuilder);
        addAppearanceCategory(builder, entryBuilder);

        // Cloth Config runs this after each entry's save consumer has stored its value, so save()
        // persists the edited settings. The reveal setting is then passed to the name cache, and
        // every cached name is marked dirty, so names decorated under the old settings do not stay
        // on screen.
        builder.setSavingRunnable(() -> {
            CatchIndicatorClientConfig.save();
            PokemonNameCache.applyRevealUnknownNamesSetting(CatchIndicatorClientConfig.revealUnknownNames());
            // Dirty entries are rebuilt lazily: the name mixin requests a background refresh the
            // next time that entity's name is read.
            PokemonNameCache.markAllDirty();
        });

        return builder.build();
    }

    /**
     * Adds the master switch and two behaviour toggles, each of which can be reset to its DEFAULT_
     * constant.
     */
    private static void addGeneralCategory(ConfigBuilder builder, ConfigEntryBuilder entryBuilder) {
        ConfigCategory category = builder.getOrCreateCategory(
                net.minecraft.class_2561.method_43471("catchindicator.config.category.general"));
        category.setDescription(net.minecraft.class_2561.method_43471("catchindicator.config.category.general.description"));

        // Turning this off makes both name mixins return undecorated names.
        category.addEntry(entryBuilder.startBooleanToggle(
                        net.minecraft.class_2561.method_43471("catchindicator.config.enabled.entry"),
                        CatchIndicatorClientConfig.isEnabled())
                .setDefaultValue(CatchIndicatorClientConfig.DEFAULT_ENABLED)
                .setTooltip(net.minecraft.class_2561.method_43471("catchindicator.config.enabled.tooltip"))
                .setSaveConsumer(CatchIndicatorClientConfig::setEnabled)
                .build()
        );

        category.addEntry(entryBuilder.startBooleanToggle(
                        net.minecraft.class_2561.method_43471("catchindicator.config.reveal_unknown_names.entry"),
                        CatchIndicatorClientConfig.revealUnknownNames())
                .setDefaultValue(CatchIndicatorClientConfig.DEFAULT_REVEAL_UNKNOWN_NAMES)
                .setTooltip(net.minecraft.class_2561.method_43471("catchindicator.config.reveal_unknown_names.tooltip"))
                .setSaveConsumer(CatchIndicatorClientConfig::setRevealUnknownNames)
                .build()
        );

        category.addEntry(entryBuilder.startBooleanToggle(
                        net.minecraft.class_2561.method_43471("catchindicator.config.discovery_popups.entry"),
                        CatchIndicatorClientConfig.discoveryPopups())
                .setDefaultValue(CatchIndicatorClientConfig.DEFAULT_DISCOVERY_POPUPS)
                .setTooltip(net.minecraft.class_2561.method_43471("catchindicator.config.discovery_popups.tooltip"))
                .setSaveConsumer(CatchIndicatorClientConfig::setDiscoveryPopups)
                .build()
        );
    }

    /**
     * Adds four toggles that choose which suffixes the decorated nameplate may carry: shiny,
     * special, size and gender.
     */
    private static void addNameplateCategory(ConfigBuilder builder, ConfigEntryBuilder entryBuilder) {
        ConfigCategory category = builder.getOrCreateCategory(
                net.minecraft.class_2561.method_43471("catchindicator.config.category.nameplate"));
        category.setDescription(net.minecraft.class_2561.method_43471("catchindicator.config.category.nameplate.description"));

        category.addEntry(entryBuilder.startBooleanToggle(
                        net.minecraft.class_2561.method_43471("catchindicator.config.show_shiny_suffix.entry"),
                        CatchIndicatorClientConfig.showShinySuffix())
                .setDefaultValue(CatchIndicatorClientConfig.DEFAULT_SHOW_SHINY_SUFFIX)
                .setTooltip(net.minecraft.class_2561.method_43471("catchindicator.config.show_shiny_suffix.tooltip"))
                .setSaveConsumer(CatchIndicatorClientConfig::setShowShinySuffix)
                .build()
        );

        category.addEntry(entryBuilder.startBooleanToggle(
                        net.minecraft.class_2561.method_43471("catchindicator.config.show_special_suffix.entry"),
                        CatchIndicatorClientConfig.showSpecialSuffix())
                .setDefaultValue(CatchIndicatorClientConfig.DEFAULT_SHOW_SPECIAL_SUFFIX)
                .setTooltip(net.minecraft.class_2561.method_43471("catchindicator.config.show_special_suffix.tooltip"))
                .setSaveConsumer(CatchIndicatorClientConfig::setShowSpecialSuffix)
                .build()
        );

        category.addEntry(entryBuilder.startBooleanToggle(
                        net.minecraft.class_2561.method_43471("catchindicator.config.show_size_suffix.entry"),
                        CatchIndicatorClientConfig.showSizeSuffix())
                .setDefaultValue(CatchIndicatorClientConfig.DEFAULT_SHOW_SIZE_SUFFIX)
                .setTooltip(net.minecraft.class_2561.method_43471("catchindicator.config.show_size_suffix.tooltip"))
                .setSaveConsumer(CatchIndicatorClientConfig::setShowSizeSuffix)
                .build()
        );

        category.addEntry(entryBuilder.startBooleanToggle(
                        net.minecraft.class_2561.method_43471("catchindicator.config.show_gender_suffix.entry"),
                        CatchIndicatorClientConfig.showGenderSuffix())
                .setDefaultValue(CatchIndicatorClientConfig.DEFAULT_SHOW_GENDER_SUFFIX)
                .setTooltip(net.minecraft.class_2561.method_43471("catchindicator.config.show_gender_suffix.tooltip"))
                .setSaveConsumer(CatchIndicatorClientConfig::setShowGenderSuffix)
                .build()
        );
    }

    /**
     * Adds a single selector for the caught icon style.
     */
    private static void addAppearanceCategory(ConfigBuilder builder, ConfigEntryBuilder entryBuilder) {
        ConfigCategory category = builder.getOrCreateCategory(
                net.minecraft.class_2561.method_43471("catchindicator.config.category.appearance"));
        category.setDescription(net.minecraft.class_2561.method_43471("catchindicator.config.category.appearance.description"));

        // Converted to an array because the selector takes a fixed set of options, and the order
        // of that set is the order in which the user cycles through them.
        String[] styles = CatchIndicatorClientConfig.getSupportedStyleOrder().toArray(String[]::new);

        category.addEntry(entryBuilder.startSelector(
                        net.minecraft.class_2561.method_43471("catchindicator.config.caught_icon_style.entry"),
                        styles,
                        CatchIndicatorClientConfig.getIconStyle())
                .setDefaultValue(CatchIndicatorClientConfig.DEFAULT_STYLE)
                .setNameProvider(style -> net.minecraft.class_2561.method_43471("catchindicator.config.style." + style))
                .setTooltip(net.minecraft.class_2561.method_43471("catchindicator.config.caught_icon_style.tooltip"))
                .setSaveConsumer(CatchIndicatorClientConfig::setIconStyle)
                .build()
        );
    }
}
