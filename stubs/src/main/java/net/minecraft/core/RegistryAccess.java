// Stand-in for Minecraft's net.minecraft.core.RegistryAccess (the game is not served by any registry): the registries a codec may look items up in.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

public final class RegistryAccess {
    public static final RegistryAccess INSTANCE = new RegistryAccess();

    /** The registries here are global, so the format is used as it is. */
    public <T> DynamicOps<T> createSerializationContext(DynamicOps<T> ops) {
        return ops;
    }
}
