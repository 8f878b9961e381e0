// Stand-in for Fabric Loader's public API.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.impl.launch.knot.KnotClient;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return KnotClient.getLoader();
    }

    Path getConfigDir();

    <T> List<T> getEntrypoints(String key, Class<T> type);
}
