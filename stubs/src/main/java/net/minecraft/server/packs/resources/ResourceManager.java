// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager (the game is not served by any registry): finds
// assets/<namespace>/<path> on the classpath.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public class ResourceManager {
    public Optional<Resource> getResource(Identifier id) {
        URL url = ResourceManager.class.getClassLoader().getResource("assets/" + id.namespace() + "/" + id.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource());
    }
}
