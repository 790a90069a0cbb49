// Stand-in for the game server's API, not the real server: marks an entity that is not saved when its chunk unloads.
package com.hypixel.hytale.component;

public final class NonSerialized<S> implements Component<S> {
    private static final NonSerialized<?> INSTANCE = new NonSerialized<>();

    @SuppressWarnings("unchecked")
    public static <S> NonSerialized<S> get() {
        return (NonSerialized<S>) INSTANCE;
    }
}
