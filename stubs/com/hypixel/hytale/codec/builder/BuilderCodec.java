// Stand-in for the game server's API, not the real server: reads and writes a component; here it only makes new ones.
package com.hypixel.hytale.codec.builder;

import java.util.function.Supplier;

public record BuilderCodec<T>(Supplier<T> supplier) {
    public static <T> Builder<T> builder(Class<T> type, Supplier<T> supplier) {
        return new Builder<>(supplier);
    }

    public record Builder<T>(Supplier<T> supplier) {
        public BuilderCodec<T> build() {
            return new BuilderCodec<>(supplier);
        }
    }
}
