package unnamed;

import com.badlogic.gdx.Gdx;

// Delta do rato por frame: le do Gdx ou, com cursorCaptured, usa o valor
// acumulado (so com o cursor capturado) e zera-o.
public abstract class MouseDelta {
    public static boolean cursorCaptured;

    private static double   accumX, accumY;
    private static float    deltaX, deltaY;

    public static float getDeltaX() {
        return deltaX;
    }

    public static float getDeltaY() {
        return deltaY;
    }

    /**
     * Call once per frame. In captured mode each call consumes the accumulated value, and deltas
     * are zero while the cursor isn't caught.
     */
    public static void updateDelta() {
        if (!cursorCaptured) {
            deltaX = Gdx.input.getDeltaX();
            deltaY = Gdx.input.getDeltaY();
        } else {
            boolean catched = Gdx.input.isCursorCatched();
            if (catched) {
                accumX += Gdx.input.getDeltaX();
                accumY += Gdx.input.getDeltaY();
            }

            deltaX = catched ? (float) accumX : 0;
            deltaY = catched ? (float) accumY : 0;
            accumX = accumY = 0.0;
        }
    }
}
