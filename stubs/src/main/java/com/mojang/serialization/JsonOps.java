// Stand-in for Mojang's serialization library class com.mojang.serialization.JsonOps (not served by any registry): the Gson JSON format.
package com.mojang.serialization;

import com.google.gson.JsonElement;

public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();
}
