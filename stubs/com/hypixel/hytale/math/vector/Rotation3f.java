// Stand-in for the game server's API, not the real server: a rotation in degrees.
package com.hypixel.hytale.math.vector;

public record Rotation3f(float pitch, float yaw, float roll) {
    public static final Rotation3f IDENTITY = new Rotation3f(0f, 0f, 0f);
}
