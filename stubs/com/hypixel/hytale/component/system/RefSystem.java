// Stand-in for the game server's API, not the real server: told when a matching entity is added to or removed from a store.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;

public abstract class RefSystem<S> implements QuerySystem<S> {
    public abstract void onEntityAdded(Ref<S> ref, AddReason reason, Store<S> store, CommandBuffer<S> cmd);

    public abstract void onEntityRemove(Ref<S> ref, RemoveReason reason, Store<S> store, CommandBuffer<S> cmd);
}
