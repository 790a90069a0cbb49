// Stand-in for the game server's API, not the real server: a float range.
package com.hypixel.hytale.protocol;

public class Rangef {
    public float min;
    public float max;

    public Rangef(float min, float max) {
        this.min = min;
        this.max = max;
    }
}
