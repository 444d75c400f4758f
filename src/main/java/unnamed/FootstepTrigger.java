package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.FloatArray;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * avanca o cursor dos passos e diz quando ele cruza um frame do XML.
 *
 * A config e lida uma unica vez.
 */
public final class FootstepTrigger {

    // duracao do loop de passos
    private static final float LOOP_LENGTH = 0.6667F;

    /**
     * Null until the first loadConfig call. A non-null value marks the config as already read.
     */
    private static float[] frameTimes;
    private static String soundName;

    private float accumulated;

    private static boolean crossesFrame(
        final float before,
        final float after,
        final float frame
    ) {
        if (after < LOOP_LENGTH) { // nao deu a volta no loop
            return (before < frame && frame <= after)
                || (before == 0f && frame == 0f); // frame 0: a serie comeca nele
        }

        // After a wrap, a frame counts if it lies past before or within the overshoot. Example:
        // before 0.6, after 0.7 crosses frame 0, because 0 <= 0.7 - 0.6667.
        return before < frame || frame <= after - LOOP_LENGTH;
    }

    private static void loadConfig() {
        if (FootstepTrigger.frameTimes != null) {
            return;
        }

        final var frames = new FloatArray();
        String sound = "sfx_footstep";

        final var cfg = Gdx.files.internal("gwm/Config/FootstepConfig.xml");
        if (cfg.exists()) {
            final String xml = cfg.readString("UTF-8");
            // Only a frame attribute written right after the tag name is matched; other attribute
            // orders are skipped.
            final Matcher m = Pattern
                .compile("<Footstep\\s+frame=\"([0-9.]+)\"")
                .matcher(xml);

            while (m.find()) {
                frames.add(Float.parseFloat(m.group(1)));
            }

            // so o sound da entrada "default" interessa.
            final Matcher s = Pattern
                .compile("name=\"default\"\\s+sound=\"([^\"]+)\"")
                .matcher(xml);
            if (s.find()) {
                sound = s.group(1);
            }
        }

        // With no frames read, steps fire at 0 and 0.4.
        if (frames.isEmpty()) {
            frames.addAll(0f, 0.4f);
        }

        FootstepTrigger.frameTimes = frames.toArray();
        FootstepTrigger.soundName = sound;
    }

    /** Estaticos: a config e unica, carregada uma vez.
     *  @return o nome do som de passo da config (padrao "sfx_footstep"). */
    public static String getSoundName() {
        FootstepTrigger.loadConfig();
        return FootstepTrigger.soundName;
    }

    /**
     * @return true quando o cursor cruzou um frame do XML neste passo.
     */
    public boolean advance(
        final float dt,
        final boolean moving
    ) {
        FootstepTrigger.loadConfig();

        if (!moving) {
            // Stopping resets the cursor, so the next movement starts at 0 and fires frame 0 on
            // its first step.
            this.accumulated = 0f;

            return false;
        }

        final float before = this.accumulated;
        this.accumulated += dt;

        boolean crossed = false;
        for (final float frame : FootstepTrigger.frameTimes) {
            if (FootstepTrigger.crossesFrame(before, this.accumulated, frame)) {
                // Several frames crossed in one step still yield a single true.
                crossed = true;
            }
        }

        // One subtraction keeps the cursor below LOOP_LENGTH only while dt is under LOOP_LENGTH.
        if (this.accumulated >= LOOP_LENGTH) {
            this.accumulated -= LOOP_LENGTH;
        }

        return crossed;
    }
}
