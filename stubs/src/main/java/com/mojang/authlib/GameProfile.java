// Stand-in for Mojang's account library class com.mojang.authlib.GameProfile (not served by any registry): a player's name.
package com.mojang.authlib;

public record GameProfile(String name) {}
