// Stand-in for Mojang's serialization library interface com.mojang.serialization.DynamicOps (not served by any registry): a data format of values T.
package com.mojang.serialization;

public interface DynamicOps<T> {}
