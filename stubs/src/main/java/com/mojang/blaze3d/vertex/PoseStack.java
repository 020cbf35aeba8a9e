// Stand-in for Minecraft's client class com.mojang.blaze3d.vertex.PoseStack (the game is not served by any registry): a 3-D transform; nothing is drawn with it here.
package com.mojang.blaze3d.vertex;

import org.joml.Quaternionf;

public class PoseStack {
    public void scale(float x, float y, float z) {}

    public void mulPose(Quaternionf q) {}
}
