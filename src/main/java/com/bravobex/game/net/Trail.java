package com.bravobex.game.net;

/** Fixed-capacity ring of recent states for one player. */
final class Trail {
    static final int SIZE = 40;
    final float[] time = new float[SIZE], x = new float[SIZE], y = new float[SIZE], z = new float[SIZE];
    final float[] yaw = new float[SIZE], pitch = new float[SIZE];
    final boolean[] crouch = new boolean[SIZE];
    private int next, count;

    void clear() { next = 0; count = 0; }

    int count() { return count; }

    /** Ring slot of the i-th most recent sample (i = 0 is the newest). */
    int index(int i) { return ((next - 1 - i) % SIZE + SIZE) % SIZE; }

    void record(float t, Network.PlayerState s) {
        time[next] = t; x[next] = s.x; y[next] = s.y; z[next] = s.z;
        yaw[next] = s.yaw; pitch[next] = s.pitch; crouch[next] = s.crouch;
        next = (next + 1) % SIZE;
        // Count stops at SIZE once the ring wraps and the oldest samples are overwritten.
        count = Math.min(SIZE, count + 1);
    }
}
