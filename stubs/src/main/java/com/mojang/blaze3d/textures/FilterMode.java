// Stand-in for Minecraft's client enum com.mojang.blaze3d.textures.FilterMode (the game is not served by any registry): texture sampling filter.
package com.mojang.blaze3d.textures;

public enum FilterMode { NEAREST, LINEAR }
