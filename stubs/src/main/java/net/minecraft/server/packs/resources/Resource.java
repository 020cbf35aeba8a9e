// Stand-in for Minecraft's class net.minecraft.server.packs.resources.Resource (the game is not served by any registry): a found resource file.
package net.minecraft.server.packs.resources;

public class Resource {}
