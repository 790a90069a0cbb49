// Stand-in for the game server's API, not the real server: an axis-aligned box.
package com.hypixel.hytale.math.shape;

import org.joml.Vector3d;

public record Box(Vector3d min, Vector3d max) {
    public Box scale(double factor) {
        return new Box(new Vector3d(min).mul(factor), new Vector3d(max).mul(factor));
    }
}
