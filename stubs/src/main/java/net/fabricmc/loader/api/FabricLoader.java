// Stand-in for the Fabric loader's net.fabricmc.loader.api.FabricLoader (the loader is not served by any registry): only what this mod calls.
package net.fabricmc.loader.api;

import java.nio.file.Path;

/** The loader's view of the game folders; the launcher sets the config folder through the {@code fabric.configDir} property. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {}

    public static FabricLoader getInstance() { return INSTANCE; }

    public Path getConfigDir() { return Path.of(System.getProperty("fabric.configDir", "config")); }
}
