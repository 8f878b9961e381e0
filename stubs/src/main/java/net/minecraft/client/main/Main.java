// Stand-in for the Minecraft client's main loop, with a server it plays on: a player drives the game with typed
// commands, one a line on standard input, and it prints what the game would show.
package net.minecraft.client.main;

import com.cobblemon.mod.common.api.pokedex.FormDexRecord;
import com.cobblemon.mod.common.api.pokedex.PokedexEntryProgress;
import com.cobblemon.mod.common.api.pokedex.SpeciesDexRecord;
import com.cobblemon.mod.common.api.storage.player.client.ClientPokedexManager;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Gender;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.PokemonSizeCategory;
import com.cobblemon.mod.common.pokemon.Species;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import me.shedaniel.clothconfig2.gui.ClothConfigScreen;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3966;
import net.minecraft.class_437;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_9779;

public final class Main {
    private final class_310 client = new class_310();
    private final Map<String, String> language = new HashMap<>();
    // The server's Pokédex of the player: species -> form -> progress
    private final Map<String, Map<String, PokedexEntryProgress>> serverPokedex = new LinkedHashMap<>();

    /**
     * Only the en_us files of mods found through a fabric.mod.json on the class path are read,
     * whereas Minecraft loads the chosen language from resource packs.
     */
    private Main() throws IOException {
        ClassLoader classLoader = Main.class.getClassLoader();
        for (URL modJson : Collections.list(classLoader.getResources("fabric.mod.json"))) {
            String modId;
            try (Reader reader = new InputStreamReader(modJson.openStream(), StandardCharsets.UTF_8)) {
                modId = new JsonParser().parse(reader).getAsJsonObject().get("id").getAsString();
            }
            try (InputStream lang = classLoader.getResourceAsStream("assets/" + modId + "/lang/en_us.json")) {
                if (lang != null) {
                    Reader reader = new InputStreamReader(lang, StandardCharsets.UTF_8);
                    for (Map.Entry<String, JsonElement> entry : new JsonParser().parse(reader).getAsJsonObject().entrySet()) {
                        language.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            }
        }
    }

    /**
     * Reads one command per line from standard input until end of input or quit, unlike
     * Minecraft's Main, which parses launch options and starts the game client.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        Main game = new Main();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("quit")) {
                break;
            }
            try {
                game.run(words);
            } catch (IllegalArgumentException | IllegalStateException | IndexOutOfBoundsException e) {
                System.out.println("error: " + e.getMessage());
            }
        }
    }

    private void run(String[] words) throws InterruptedException {
        switch (words[0]) {
            case "" -> {
            }
            case "join" -> {
                if (client.method_1562() != null) {
                    throw new IllegalStateException("already in a world");
                }
                client.connection = new class_634();
                enterLevel();
                ClientPokedexManager.Companion.runAction(pokedexPacket(serverPokedex.keySet()));
                System.out.println("joined the world");
            }
            case "leave" -> {
                leaveLevel();
                client.connection = null;
                System.out.println("left the world");
            }
            case "dimension" -> {
                world();
                leaveLevel();
                enterLevel();
                System.out.println("moved to another dimension");
            }
            case "dex" -> dex(words[1], words[2]);
            case "spawn" -> spawn(words);
            case "look" -> {
                client.field_1765 = new class_3966(pokemon(words[1]));
                System.out.println("looking at #" + words[1]);
            }
            case "tick" -> {
                int count = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                for (int i = 0; i < count; i++) {
                    tick();
                }
                System.out.println("ticked " + count);
            }
            case "wait" -> {
                Thread.sleep(Long.parseLong(words[1]));
                System.out.println("waited " + words[1] + " ms");
            }
            case "names" -> {
                for (int i = 0; i < world().entities.size(); i++) {
                    PokemonEntity entity = (PokemonEntity) world().entities.get(i);
                    System.out.println("#" + (i + 1) + " " + text(entity.method_5476())
                            + " | nameplate: " + text(entity.getTitledName()));
                }
            }
            case "hud" -> {
                class_332 context = new class_332();
                HudRenderCallback.EVENT.invoker().onHudRender(context, new class_9779() {
                });
                print("hud", context);
            }
            case "press" -> {
                class_304 keyBinding = class_304.field_1657.get(words[1]);
                if (keyBinding == null) {
                    throw new IllegalArgumentException("no key binding " + words[1]);
                }
                keyBinding.press();
                System.out.println("pressed " + words[1]);
            }
            case "modmenu" -> {
                for (ModMenuApi api : FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class)) {
                    client.method_1507(api.getModConfigScreenFactory().create(client.field_1755));
                }
                System.out.println("opened the config screen from the mod list");
            }
            case "screen" -> {
                if (client.field_1755 == null) {
                    System.out.println("screen: none");
                } else {
                    class_332 context = new class_332();
                    client.field_1755.method_25394(context, 0, 0, 0.0f);
                    print("screen", context);
                }
            }
            case "set" -> {
                configScreen().set(words[1], words[2]);
                System.out.println("set " + words[1] + " to " + words[2]);
            }
            case "save" -> {
                configScreen().save();
                System.out.println("saved");
            }
            case "cancel" -> {
                screen().method_25419();
                System.out.println("cancelled");
            }
            default -> throw new IllegalArgumentException("unknown command " + words[0]);
        }
    }

    private void enterLevel() {
        client.field_1687 = new class_638();
        client.field_1724 = new class_1657(client.field_1687, "Player");
    }

    private void leaveLevel() {
        world().entities.forEach(entity -> entity.removed = true);
        client.field_1687 = null;
        client.field_1724 = null;
        client.field_1765 = null;
    }

    private void dex(String speciesAndForm, String progress) {
        String[] parts = (speciesAndForm + "#normal").toLowerCase(Locale.ROOT).split("#");
        PokedexEntryProgress knowledge = switch (progress) {
            case "seen" -> PokedexEntryProgress.SEEN;
            case "caught" -> PokedexEntryProgress.OWNED;
            default -> throw new IllegalArgumentException("seen or caught, not " + progress);
        };
        serverPokedex.computeIfAbsent(parts[0], species -> new LinkedHashMap<>()).put(parts[1], knowledge);
        if (client.method_1562() != null) {
            ClientPokedexManager.Companion.runIncremental(pokedexPacket(Set.of(parts[0])));
        }
        System.out.println("pokedex: " + parts[0] + "#" + parts[1] + " " + progress);
    }

    private ClientPokedexManager pokedexPacket(Set<String> species) {
        Map<class_2960, SpeciesDexRecord> records = new HashMap<>();
        for (String id : species) {
            Map<String, FormDexRecord> forms = new HashMap<>();
            serverPokedex.get(id).forEach((form, knowledge) -> forms.put(form, new FormDexRecord(knowledge)));
            records.put(class_2960.method_60654("cobblemon:" + id), new SpeciesDexRecord(forms));
        }
        return new ClientPokedexManager(records);
    }

    private void spawn(String[] words) {
        String[] parts = (words[1] + "#normal").toLowerCase(Locale.ROOT).split("#");
        boolean shiny = false;
        boolean owned = false;
        Gender gender = Gender.GENDERLESS;
        PokemonSizeCategory size = PokemonSizeCategory.M;
        Set<String> aspects = new HashSet<>();
        double distance = 3;
        for (int i = 2; i < words.length; i++) {
            String word = words[i].toLowerCase(Locale.ROOT);
            switch (word) {
                case "shiny" -> shiny = true;
                case "owned" -> owned = true;
                case "male", "female" -> gender = Gender.valueOf(word.toUpperCase(Locale.ROOT));
                case "xs", "s", "m", "l", "xl" -> size = PokemonSizeCategory.valueOf(word.toUpperCase(Locale.ROOT));
                case "at" -> distance = Double.parseDouble(words[++i]);
                default -> {
                    if (!word.startsWith("aspect:")) {
                        throw new IllegalArgumentException("unknown spawn word " + word);
                    }
                    aspects.add(word.substring("aspect:".length()));
                }
            }
        }
        Pokemon pokemon = new Pokemon(new Species(parts[0]), new FormData(parts[1]), shiny, aspects, size, gender, !owned);
        PokemonEntity entity = new PokemonEntity(world(), pokemon);
        entity.x = client.field_1724.x + distance;
        entity.y = client.field_1724.y;
        entity.z = client.field_1724.z;
        world().entities.add(entity);
        System.out.println("spawned #" + world().entities.size() + " " + parts[0] + "#" + parts[1]);
    }

    // A client tick, then a frame that draws every nameplate
    private void tick() {
        client.method_5383();
        if (client.field_1687 != null) {
            client.field_1687.time++;
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        if (client.field_1687 != null) {
            for (class_1297 entity : client.field_1687.entities) {
                entity.method_5476();
                ((PokemonEntity) entity).getTitledName();
            }
        }
    }

    private class_638 world() {
        if (client.field_1687 == null) {
            throw new IllegalStateException("not in a world");
        }
        return client.field_1687;
    }

    private PokemonEntity pokemon(String number) {
        return (PokemonEntity) world().entities.get(Integer.parseInt(number) - 1);
    }

    private class_437 screen() {
        if (client.field_1755 == null) {
            throw new IllegalStateException("no screen is open");
        }
        return client.field_1755;
    }

    private ClothConfigScreen configScreen() {
        if (!(screen() instanceof ClothConfigScreen configScreen)) {
            throw new IllegalStateException("the open screen is not a config screen");
        }
        return configScreen;
    }

    private String text(class_2561 text) {
        return text.describe(key -> language.getOrDefault(key, key));
    }

    private void print(String what, class_332 context) {
        if (context.drawnTexts.isEmpty()) {
            System.out.println(what + ": nothing drawn");
        }
        for (class_2561 text : context.drawnTexts) {
            System.out.println(what + ": " + text(text));
        }
    }
}
