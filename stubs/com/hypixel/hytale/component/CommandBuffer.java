// Stand-in for the game server's API, not the real server: what a system reads the store through while it runs.
package com.hypixel.hytale.component;

public record CommandBuffer<S>(Store<S> store) {
    public <T extends Component<S>> T getComponent(Ref<S> ref, ComponentType<S, T> type) {
        return store.getComponent(ref, type);
    }

    public S getExternalData() {
        return store.getExternalData();
    }
}
