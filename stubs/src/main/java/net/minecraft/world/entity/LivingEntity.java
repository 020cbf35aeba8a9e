// Stand-in for Minecraft's class net.minecraft.world.entity.LivingEntity (the game is not served by any registry): a named entity at a position.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public class LivingEntity {
    private final String name;
    private Vec3 pos = new Vec3(0, 64, 0);

    public LivingEntity(String name) {
        this.name = name;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public Vec3 position() {
        return pos;
    }

    public void setPos(double x, double y, double z) {
        pos = new Vec3(x, y, z);
    }
}
