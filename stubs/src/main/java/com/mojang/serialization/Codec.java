// Stand-in for Mojang's serialization library interface com.mojang.serialization.Codec (not served by any registry): writes and reads values of A.
package com.mojang.serialization;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
