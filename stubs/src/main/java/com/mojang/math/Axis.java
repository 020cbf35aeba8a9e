// Stand-in for Mojang's math interface com.mojang.math.Axis (the game is not served by any registry): rotations about the X, Y and Z axes.
package com.mojang.math;

import org.joml.Quaternionf;

public interface Axis {
    Axis XP = deg -> new Quaternionf().rotationX((float) Math.toRadians(deg));
    Axis YP = deg -> new Quaternionf().rotationY((float) Math.toRadians(deg));
    Axis ZP = deg -> new Quaternionf().rotationZ((float) Math.toRadians(deg));

    Quaternionf rotationDegrees(float degrees);
}
