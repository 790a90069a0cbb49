// Stand-in for the game server's API, not the real server: marks a chunk section that does not tick.
package com.hypixel.hytale.component;

public final class NonTicking<S> implements Component<S> {
    private static final NonTicking<?> INSTANCE = new NonTicking<>();

    @SuppressWarnings("unchecked")
    public static <S> NonTicking<S> get() {
        return (NonTicking<S>) INSTANCE;
    }
}
