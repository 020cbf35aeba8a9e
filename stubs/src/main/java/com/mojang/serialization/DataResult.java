// Stand-in for Mojang's serialization library class com.mojang.serialization.DataResult (not served by any registry): a result or an error.
package com.mojang.serialization;

import java.util.Optional;

public final class DataResult<R> {
    private final Optional<R> result;

    private DataResult(Optional<R> result) {
        this.result = result;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(Optional.of(value));
    }

    public static <R> DataResult<R> error() {
        return new DataResult<>(Optional.empty());
    }

    public Optional<R> result() {
        return result;
    }
}
