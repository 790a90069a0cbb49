// Stand-in for the game server's API, not the real server: asks to run after the other systems. The stand-in has no
// systems of its own, so the plug-in's run in the order they were registered.
package com.hypixel.hytale.component.dependency;

import java.util.Set;

public final class RootDependency<S> implements Dependency<S> {
    public static <S> Set<Dependency<S>> lastSet() {
        return Set.of(new RootDependency<>());
    }
}
