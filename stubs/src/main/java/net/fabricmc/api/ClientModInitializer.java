// Stand-in for the Fabric loader's interface net.fabricmc.api.ClientModInitializer (the loader is not served by any registry): only what this mod uses.
package net.fabricmc.api;

/** A mod's client entrypoint, named under {@code entrypoints.client} in fabric.mod.json. */
public interface ClientModInitializer {
    void onInitializeClient();
}
