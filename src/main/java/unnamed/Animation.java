/*
 * Decodes a little-endian binary animation file into named clips, each holding per-bone keyframe
 * tracks, and samples those tracks at a given time. load() parses a file once per path and shares
 * the result through a synchronized static cache, while the constructor does the parsing itself.
 * The bone getters find the key at or before the time by bisection, then blend toward the next key
 * using two static scratch objects that every bone shares.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.ObjectMap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class Animation {
    /**
     * Scratch quaternion that receives the next rotation key before the slerp; every bone
     * overwrites it on each sample.
     */
    private static final Quaternion defaultRotation = new Quaternion();
    /**
     * Scratch vector that receives the next translation or scale key before the lerp, shared in
     * the same way.
     */
    private static final Vector3 defaultTranslation = new Vector3();

    /** Animacoes ja carregadas, por caminho, compartilhadas pelas chamadas a load(). */
    private static final ObjectMap cache = new ObjectMap();

    /**
     * Clips keyed by name; a later clip in the file with the same name replaces an earlier one.
     */
    public final ObjectMap<String, Clip> clips = new ObjectMap<>();

    public static class Clip {
        public final String name;
        public final float duration;
        public final ObjectMap bones = new ObjectMap();

        Clip(String name, float duration) {
            this.name = name;
            this.duration = duration;
        }
    }

    /**
     * Rest pose plus three keyframe tracks; each track pairs a times array with a flat values
     * array holding 4 (rotation) or 3 (translation, scale) floats per key at the same index.
     */
    public static class Bone {
        public final String name;
        public final Quaternion restRotation = new Quaternion();
        public final Vector3 restTranslation = new Vector3();
        public final Vector3 restScale = new Vector3();
        float[] rotationTimes, rotationValues; // quaternions x,y,z,w
        float[] translationTimes, translationValues;
        float[] scaleTimes, scaleValues;

        Bone(String name) {
            this.name = name;
        }

        public void getTranslation(float time, Vector3 out) {
            if (translationTimes.length == 0) {
                out.set(restTranslation);
                return;
            }
            interpolateVector(translationTimes, translationValues, time, out);
        }

        public void getRotation(float time, Quaternion out) {
            if (rotationTimes.length == 0) {
                out.set(restRotation);
                return;
            }
            // Outside the keyed range the index clamps to the first or last key, so the pose holds
            // steady there.
            int index = findKeyIndex(rotationTimes, time);
            out.set(rotationValues[index * 4], rotationValues[index * 4 + 1], rotationValues[index * 4 + 2], rotationValues[index * 4 + 3]);
            // The last key has no successor, so its value is used as is.
            if (index + 1 < rotationTimes.length) {
                float t = interpolationFactor(rotationTimes, index, time);
                // A factor of zero keeps the exact key value and skips the slerp.
                if (t > 0f)
                    out.slerp(defaultRotation.set(rotationValues[(index + 1) * 4], rotationValues[(index + 1) * 4 + 1], rotationValues[(index + 1) * 4 + 2], rotationValues[(index + 1) * 4 + 3]), t);
            }
        }

        public void getScale(float time, Vector3 out) {
            if (scaleTimes.length == 0) {
                out.set(restScale);
                return;
            }
            interpolateVector(scaleTimes, scaleValues, time, out);
        }

        private static void interpolateVector(float[] times, float[] values, float time, Vector3 out) {
            int index = findKeyIndex(times, time);
            out.set(values[index * 3], values[index * 3 + 1], values[index * 3 + 2]);
            if (index + 1 < times.length) {
                float t = interpolationFactor(times, index, time);
                // Example: keys at times 0 and 10 with x values 2 and 4, sampled at time 5, give
                // index 0, t 0.5 and x 3.
                out.lerp(defaultTranslation.set(values[(index + 1) * 3], values[(index + 1) * 3 + 1], values[(index + 1) * 3 + 2]), t);
            }
        }

        /** Fracao entre as chaves index e index+1, limitada a [0, 1]. */
        private static float interpolationFactor(float[] times, int index, float time) {
            float span = times[index + 1] - times[index];
            // Equal or decreasing neighbouring times give 0, which avoids a division by zero and
            // keeps the earlier key.
            if (span <= 0f)
                return 0f;
            return Math.max(0f, Math.min(1f, (time - times[index]) / span));
        }

        /** Maior indice com times[i] <= time, por bissecao; fora do intervalo devolve a primeira ou a ultima chave. */
        private static int findKeyIndex(float[] times, float time) {
            int low = 0, high = times.length - 1;
            // These two checks cover times outside the track, so the loop can assume times[0] <
            // time < times[high]; callers must pass at least one key, which the getters ensure.
            if (time <= times[low])
                return low;
            if (time >= times[high])
                return high;
            while (low < high) {
                // Rounding mid up keeps the loop moving when low becomes mid. Example: times {0,
                // 1, 2} at time 1.5: mid 1 sets low to 1, then mid 2 sets high to 1, and the
                // result is 1.
                int mid = (low + high + 1) >>> 1;
                if (times[mid] <= time)
                    low = mid;
                else
                    high = mid - 1;
            }
            return low;
        }
    }

    /**
     * Synchronized so that concurrent callers share one decoded instance per path; repeated paths
     * return the cached object without reading the file again.
     */
    public static synchronized Animation load(String path) {
        Animation animation = (Animation) cache.get(path);
        if (animation == null) {
            // Paths are relative to the gwm/3D/Animation folder of the internal assets.
            animation = new Animation(Gdx.files.internal("gwm/3D/Animation/" + path).readBytes());
            cache.put(path, animation);
        }
        return animation;
    }

    /**
     * The layout is a clip count, then for each clip a name, duration and bone count; each bone
     * has a name, rest rotation, translation and scale, 32 skipped bytes, rotation, translation
     * and scale tracks (count, then a time plus components per key), and a count of skipped
     * 16-byte blocks. A truncated buffer makes ByteBuffer throw BufferUnderflowException.
     */
    public Animation(byte[] raw) {
        ByteBuffer buffer = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        int clipCount = buffer.getInt();
        for (int i = 0; i < clipCount; i++) {
            // Java evaluates arguments left to right, so the name is read before the duration, as
            // the layout requires.
            Clip clip = new Clip(readString(buffer), buffer.getFloat());
            int boneCount = buffer.getInt();
            for (int b = 0; b < boneCount; b++) {
                Bone bone = new Bone(readString(buffer));
                bone.restRotation.set(buffer.getFloat(), buffer.getFloat(), buffer.getFloat(), buffer.getFloat());
                bone.restTranslation.set(buffer.getFloat(), buffer.getFloat(), buffer.getFloat());
                bone.restScale.set(buffer.getFloat(), buffer.getFloat(), buffer.getFloat());
                buffer.position(buffer.position() + 32); // 8 floats, nao usados
                int rotationCount = buffer.getInt();
                bone.rotationTimes = new float[rotationCount];
                bone.rotationValues = new float[rotationCount * 4];
                for (int k = 0; k < rotationCount; k++) {
                    bone.rotationTimes[k] = buffer.getFloat();
                    for (int c = 0; c < 4; c++)
                        bone.rotationValues[k * 4 + c] = buffer.getFloat();
                }
                int translationCount = buffer.getInt();
                bone.translationTimes = new float[translationCount];
                bone.translationValues = new float[translationCount * 3];
                for (int k = 0; k < translationCount; k++) {
                    bone.translationTimes[k] = buffer.getFloat();
                    for (int c = 0; c < 3; c++)
                        bone.translationValues[k * 3 + c] = buffer.getFloat();
                }
                int scaleCount = buffer.getInt();
                bone.scaleTimes = new float[scaleCount];
                bone.scaleValues = new float[scaleCount * 3];
                for (int k = 0; k < scaleCount; k++) {
                    bone.scaleTimes[k] = buffer.getFloat();
                    for (int c = 0; c < 3; c++)
                        bone.scaleValues[k * 3 + c] = buffer.getFloat();
                }
                int constantCount = buffer.getInt();
                buffer.position(buffer.position() + constantCount * 16); // blocos de 16 bytes, nao usados
                // A repeated bone name within a clip replaces the earlier bone.
                clip.bones.put(bone.name, bone);
            }
            clips.put(clip.name, clip);
        }
    }

    /**
     * A string is an int byte length followed by that many UTF-8 bytes.
     */
    private static String readString(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.getInt()];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public Clip getClip(String name) {
        return clips.get(name);
    }

    /**
     * Returns the shared scratch quaternion itself, so any later rotation sample changes its
     * contents.
     */
    static Quaternion getDefaultRotation() {
        return defaultRotation;
    }

    static Vector3 getDefaultTranslation() {
        return defaultTranslation;
    }
}
