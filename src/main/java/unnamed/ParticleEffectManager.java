/*
 * Loads particle effect descriptions from text files under gwm/Particles/, parses them into
 * emitter groups, spawns particles when emit is called, and each frame moves and draws them
 * through one immediate-mode renderer. getEffect parses a file once and caches the result, and
 * emit spawns tank particles per group of that effect. updateAndRender first advances and expires
 * particles, then draws each one as a textured quad, batching consecutive particles that share a
 * texture and blend mode. Effects and textures are cached per manager, and dispose releases the
 * renderer and every cached texture. The scratch vectors are instance fields reused by
 * spawnParticle and renderParticle, so calls must stay on one thread.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GLTexture;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer20;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.ObjectMap;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParticleEffectManager implements Disposable {
    /**
     * Per-particle parameters by index. Rendering reads 0-3 as colour, 4 as size scale, 6 as
     * angle, 7 as atlas cell and 8 as rotation speed. A ModelParam block picks its slot by
     * matching ParamType against these names.
     */
    private static final String[] PARAM_NAMES = {
            "Red", "Green", "Blue", "Alpha", "Size", "Mass", "Angle", "TextureIndex", "RotateSpeed"
    };
    /**
     * Start and end value for a disabled parameter, aligned by index with PARAM_NAMES: opaque
     * white, size scale 1, and zero angle, cell and rotation speed.
     */
    private static final float[] DEFAULT_VALUES = {
            1f, 1f, 1f, 1f, 1f, 1f, 0f, 0f, 0f
    };
    /**
     * Reluctant body with DOTALL stops at the first closing brace, even across lines, so blocks
     * cannot nest; "Zone { Radius: 5| }" gives type Zone and body " Radius: 5| ".
     */
    private static final Pattern BLOCK_PATTERN =
            Pattern.compile("(\\w+)\\s*\\{(.*?)\\}", Pattern.DOTALL);
    /**
     * Each entry must end with a pipe and its value cannot hold a pipe or line break, so an entry
     * missing its closing pipe is skipped.
     */
    private static final Pattern ATTRIBUTE_PATTERN =
            Pattern.compile("(\\w+)\\s*:\\s*([^|\\r\\n]*)\\|");

    /**
     * A null entry records a missing file so that name is never looked up again.
     */
    private final ObjectMap<String, ParticleEffect> effectCache = new ObjectMap<String, ParticleEffect>();
    /**
     * Keyed by normalized path, with null for missing files; this manager owns these textures and
     * frees them in dispose.
     */
    private final ObjectMap<String, Texture> textureCache = new ObjectMap<String, Texture>();
    /**
     * List order is both draw order and batching order.
     */
    private final Array<Particle> particles = new Array<Particle>();
    /**
     * Capacity of 6144 vertices is why updateAndRender starts a new batch once 6000 are queued,
     * since one more quad adds only 6.
     */
    private final ImmediateModeRenderer20 renderer = new ImmediateModeRenderer20(6144, false, true, 1);
    /**
     * corner1 also serves as the random tilt axis while spawning, and scratch holds the spawn
     * offset and the particle-to-camera vector.
     */
    private final Vector3 scratchRight = new Vector3();
    private final Vector3 scratchUp = new Vector3();
    private final Vector3 corner1 = new Vector3();
    private final Vector3 corner2 = new Vector3();
    private final Vector3 scratch = new Vector3();

    /**
     * Returns the shared array, not a copy; the nested classes size their per-parameter arrays
     * from its length.
     */
    static String[] getParamNames() {
        return PARAM_NAMES;
    }

    /**
     * Piecewise-linear lookup over keyframes assumed sorted by time, clamped to the first and last
     * values; e.g. times {0,0.5,1}, values {0,2,1}, t=0.75 gives alpha 0.5 and 2+(1-2)*0.5=1.5.
     */
    private static float sampleCurve(ParticleParam param, float t) {
        final int count = param.times.length;
        if (count == 0) {
            return param.value;
        }
        if (t <= param.times[0]) {
            return param.values[0];
        }
        for (int i = 1; i < count; i++) {
            if (t <= param.times[i]) {
                final float leftTime = param.times[i - 1];
                final float span = param.times[i] - leftTime;
                // Repeated times give a zero span, so the value jumps to the right keyframe
                // instead of dividing by zero.
                final float alpha = span <= 0f ? 1f : (t - leftTime) / span;
                final float leftValue = param.values[i - 1];
                return leftValue + (param.values[i] - leftValue) * alpha;
            }
        }
        return param.values[count - 1];
    }

    /**
     * Crosses with X unless the unit direction is nearly parallel to X, then with Y, so the cross
     * product never collapses toward zero before normalising.
     */
    private static void perpendicularTo(Vector3 direction, Vector3 out) {
        out.set(Math.abs(direction.x) < 0.9f ? Vector3.X : Vector3.Y).crs(direction).nor();
    }

    private void spawnParticle(EmitterGroup group, Vector3 center) {
        final Particle particle = new Particle();
        particle.group = group;
        // The max guard keeps the range from inverting: min 2, max 1 always gives 2.
        particle.lifeTime = MathUtils.random(group.minLifeTime, Math.max(group.minLifeTime, group.maxLifeTime));

        // Cube root of a uniform number spreads points evenly through the sphere's volume instead
        // of crowding the centre.
        scratch.setToRandomDirection().scl(group.zoneRadius * (float) Math.cbrt(MathUtils.random()));
        // Zone values are in hundredths of a world unit; a zone position of (100,0,0) sits 1 unit
        // from center, whose coordinates are copied, not kept.
        particle.position.set(group.zonePosition).add(scratch).scl(0.01f).add(center);

        final float speed = MathUtils.random(group.forceMin, Math.max(group.forceMin, group.forceMax)) * 0.01f;
        // Cone emission: spin a perpendicular axis to a random angle around the direction, then
        // tilt the direction about it by half of a random AngleMin..AngleMax in degrees, so
        // AngleMax 90 tilts up to 45.
        if (group.sphericType) {
            final float cone = MathUtils.random(group.angleMin, group.angleMax) * 0.5f;
            perpendicularTo(group.direction, corner1);
            corner1.rotate(group.direction, MathUtils.random(360f));
            particle.velocity.set(group.direction).rotate(corner1, cone).scl(speed);
        } else {
            // Outward from the zone centre; a zero offset stays zero under nor, leaving the
            // particle without initial velocity.
            particle.velocity.set(scratch).nor().scl(speed);
        }

        // Interpolate and Normal parameters take the constant value here; evaluateParam later
        // reads the curve for Interpolate instead.
        for (int i = 0; i < PARAM_NAMES.length; i++) {
            final ParticleParam param = group.params[i];
            if (!param.enabled) {
                particle.startValues[i] = particle.endValues[i] = DEFAULT_VALUES[i];
            } else if (param.inputType.equals("DoubleValue")) {
                particle.startValues[i] = param.birthValue;
                particle.endValues[i] = param.deadValue;
            } else if (param.inputType.equals("MutableValue")) {
                // MutableValue draws fresh start and end values for each particle.
                particle.startValues[i] = MathUtils.random(param.birthValue1, param.birthValue2);
                particle.endValues[i] = MathUtils.random(param.deadValue1, param.deadValue2);
            } else {
                particle.startValues[i] = particle.endValues[i] = param.value;
            }
        }
        particles.add(particle);
    }

    /**
     * Non-curve parameters blend linearly over the life fraction t in 0..1, e.g. start 1, end 0, t
     * 0.25 gives 0.75. Curve Time values are compared against this same fraction.
     */
    private static float evaluateParam(Particle particle, int index, float t) {
        final ParticleParam param = particle.group.params[index];
        if (!param.enabled || !param.inputType.equals("Interpolate")) {
            final float start = particle.startValues[index];
            return start + (particle.endValues[index] - start) * t;
        }
        return sampleCurve(param, t);
    }

    /**
     * Malformed numbers silently become 0 rather than aborting the parse.
     */
    private static float parseFloat(String value) {
        try {
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException exception) {
            return 0f;
        }
    }

    /**
     * Fewer than three parts leave out unchanged, so the field keeps its earlier value; extra
     * parts are ignored.
     */
    private static void parseVector(String value, Vector3 out) {
        final String[] parts = value.split(",");
        if (parts.length >= 3) {
            out.set(parseFloat(parts[0]), parseFloat(parts[1]), parseFloat(parts[2]));
        }
    }

    /**
     * "fx\spark.tga" normalizes to "fx/spark.png" and loads gwm/Particles/fx/spark.png. A missing
     * file is cached as null, and renderers holding it are skipped when drawing.
     */
    private Texture loadTexture(String path) {
        final String normalized = path.replace('\\', '/').replaceAll("\\.tga$", ".png");
        // containsKey rather than a null check, so cached nulls also short-circuit.
        if (textureCache.containsKey(normalized)) {
            return textureCache.get(normalized);
        }
        final FileHandle file = Gdx.files.internal("gwm/Particles/" + normalized);
        final Texture texture = file.exists() ? TextureLoader.loadTextureAuto(file, false) : null;
        if (texture != null) {
            texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        }
        textureCache.put(normalized, texture);
        return texture;
    }

    /**
     * Blocks apply in text order with state carried between them. groupInWork is the latest Group,
     * and Model, Zone, Emitter and ModelParam blocks change it but are ignored before any Group.
     * ModelParam selects paramInWork for the following Interpolate block. A Group resolves its
     * Renderer name at parse time, so only renderers defined earlier in the text can be
     * referenced.
     */
    private ParticleEffect parseEffect(String text) {
        final ParticleEffect effect = new ParticleEffect();
        final ObjectMap<String, ParticleRenderer> renderers = new ObjectMap<String, ParticleRenderer>();
        ParticleParam paramInWork = null;
        EmitterGroup groupInWork = null;

        final Matcher blockMatcher = BLOCK_PATTERN.matcher(text);
        while (blockMatcher.find()) {
            final String typeName = blockMatcher.group(1);
            // A repeated key overwrites the earlier value in most blocks, but Interpolate appends
            // each Time and Value.
            final Array<String[]> attributes = new Array<String[]>();
            final Matcher attribMatcher = ATTRIBUTE_PATTERN.matcher(blockMatcher.group(2));
            while (attribMatcher.find()) {
                attributes.add(new String[]{attribMatcher.group(1), attribMatcher.group(2).trim()});
            }

            switch (typeName) {
                case "Group":
                    // Each group gets a fresh parameter per name, so params never holds null; all
                    // start disabled with input type Normal.
                    final EmitterGroup newGroup = groupInWork = new EmitterGroup();
                    for (int i = 0; i < getParamNames().length; i++) {
                        newGroup.params[i] = new ParticleParam();
                    }
                    for (final String[] attribute : attributes) {
                        if (attribute[0].equals("Name")) {
                            newGroup.name = attribute[1];
                        } else if (attribute[0].equals("Gravity")) {
                            parseVector(attribute[1], newGroup.gravity);
                        } else if (attribute[0].equals("Friction")) {
                            newGroup.friction = parseFloat(attribute[1]);
                        } else if (attribute[0].equals("Renderer")) {
                            // An unknown name gives null, and that group's particles are updated
                            // but never drawn.
                            newGroup.renderer = renderers.get(attribute[1]);
                        }
                    }
                    effect.emitterGroups.add(newGroup);
                    break;

                case "Model":
                    if (groupInWork == null) break;
                    for (final String[] attribute : attributes) {
                        if (attribute[0].equals("MinLifeTime")) {
                            groupInWork.minLifeTime = parseFloat(attribute[1]);
                        } else if (attribute[0].equals("MaxLifeTime")) {
                            groupInWork.maxLifeTime = parseFloat(attribute[1]);
                        }
                    }
                    break;

                case "ModelParam":
                    if (groupInWork == null) break;
                    String paramType = null;
                    for (final String[] attribute : attributes) {
                        if (attribute[0].equals("ParamType")) paramType = attribute[1];
                    }
                    // Reset first so an unmatched ParamType cannot leave the previous parameter
                    // open for a later Interpolate block.
                    paramInWork = null;
                    for (int i = 0; i < getParamNames().length; i++) {
                        if (getParamNames()[i].equals(paramType)) {
                            paramInWork = groupInWork.params[i];
                        }
                    }
                    // Unknown or missing ParamType drops this block's attributes.
                    if (paramInWork == null) break;
                    for (final String[] attribute : attributes) {
                        final String key = attribute[0];
                        final String value = attribute[1];
                        switch (key) {
                            case "Enable":
                                // Only the exact text "true" enables; any other value disables.
                                paramInWork.enabled = value.equals("true");
                                break;
                            case "InputType":
                                paramInWork.inputType = value;
                                break;
                            case "BirthValue":
                                paramInWork.birthValue = parseFloat(value);
                                break;
                            case "DeadValue":
                                paramInWork.deadValue = parseFloat(value);
                                break;
                            case "BirthValue1":
                                paramInWork.birthValue1 = parseFloat(value);
                                break;
                            case "BirthValue2":
                                paramInWork.birthValue2 = parseFloat(value);
                                break;
                            case "DeadValue1":
                                paramInWork.deadValue1 = parseFloat(value);
                                break;
                            case "DeadValue2":
                                paramInWork.deadValue2 = parseFloat(value);
                                break;
                            case "Value":
                                paramInWork.value = parseFloat(value);
                                break;
                        }
                    }
                    break;

                case "Interpolate":
                    // Keyframes pair Time and Value by order and drop extras, so three Times and
                    // two Values give two keyframes. Times are not sorted, and the new curve
                    // replaces any earlier one.
                    if (paramInWork == null) break;
                    final Array<Float> times = new Array<Float>();
                    final Array<Float> values = new Array<Float>();
                    for (final String[] attribute : attributes) {
                        if (attribute[0].equals("Time")) {
                            times.add(parseFloat(attribute[1]));
                        } else if (attribute[0].equals("Value")) {
                            values.add(parseFloat(attribute[1]));
                        }
                    }
                    final int pairs = Math.min(times.size, values.size);
                    paramInWork.times = new float[pairs];
                    paramInWork.values = new float[pairs];
                    for (int i = 0; i < pairs; i++) {
                        paramInWork.times[i] = times.get(i);
                        paramInWork.values[i] = values.get(i);
                    }
                    // a curve block closes the current parameter
                    paramInWork = null;
                    break;

                case "Zone":
                    if (groupInWork == null) break;
                    for (final String[] attribute : attributes) {
                        if (attribute[0].equals("Position")) {
                            parseVector(attribute[1], groupInWork.zonePosition);
                        } else if (attribute[0].equals("Radius")) {
                            groupInWork.zoneRadius = parseFloat(attribute[1]);
                        }
                    }
                    break;

                case "Emitter":
                    if (groupInWork == null) break;
                    for (final String[] attribute : attributes) {
                        final String key = attribute[0];
                        final String value = attribute[1];
                        switch (key) {
                            case "Tank":
                                // Truncated toward zero, so "12.7" spawns 12; zero or negative
                                // spawns nothing.
                                groupInWork.tank = (int) parseFloat(value);
                                break;
                            case "Type":
                                // Any Type containing "Spheric" chooses cone emission; other types
                                // shoot outward from the zone.
                                groupInWork.sphericType = value.contains("Spheric");
                                break;
                            case "ForceMin":
                                groupInWork.forceMin = parseFloat(value);
                                break;
                            case "ForceMax":
                                groupInWork.forceMax = parseFloat(value);
                                break;
                            case "AngleMin":
                                groupInWork.angleMin = parseFloat(value);
                                break;
                            case "AngleMax":
                                groupInWork.angleMax = parseFloat(value);
                                break;
                            case "Direction":
                                parseVector(value, groupInWork.direction);
                                break;
                        }
                    }
                    // Zero falls back to up; normalising is required by perpendicularTo and the
                    // cone tilt, e.g. (0,2,0) becomes (0,1,0).
                    if (groupInWork.direction.isZero()) groupInWork.direction.set(0, 1, 0);
                    groupInWork.direction.nor();
                    break;

                case "Renderer":
                    // A later renderer with the same name replaces the map entry, but groups
                    // already parsed keep the earlier object.
                    final ParticleRenderer newRenderer = new ParticleRenderer();
                    String rendererName = "";
                    for (final String[] attribute : attributes) {
                        final String key = attribute[0];
                        final String value = attribute[1];
                        switch (key) {
                            case "Name":
                                rendererName = value;
                                break;
                            case "Texture":
                                newRenderer.texture = loadTexture(value);
                                break;
                            case "Orientation":
                                newRenderer.alignToDirection = value.startsWith("Direction");
                                break;
                            case "Blend":
                                newRenderer.additiveBlend = value.startsWith("Add");
                                break;
                            case "SizeW":
                                newRenderer.width = parseFloat(value);
                                break;
                            case "SizeH":
                                newRenderer.height = parseFloat(value);
                                break;
                            case "AtlasDimensionsX":
                                // At least 1 so renderParticle never divides by a zero atlas size.
                                newRenderer.atlasColumns = Math.max(1, (int) parseFloat(value));
                                break;
                            case "AtlasDimensionsY":
                                newRenderer.atlasRows = Math.max(1, (int) parseFloat(value));
                                break;
                        }
                    }
                    renderers.put(rendererName, newRenderer);
                    break;
            }
        }
        return effect;
    }

    /**
     * ImmediateModeRenderer20 takes colour and texture coordinate first; vertex then commits all
     * three.
     */
    private void addVertex(float x, float y, float z, float u, float v, float color) {
        renderer.color(color);
        renderer.texCoord(u, v);
        renderer.vertex(x, y, z);
    }

    /**
     * Queues two triangles (6 vertices) for one quad, so the caller must have begun the renderer
     * with GL_TRIANGLES.
     */
    private void renderParticle(Camera camera, Particle particle, ParticleRenderer particleRenderer) {
        final float progress = Math.min(1f, particle.age / particle.lifeTime);
        float halfWidth;
        float halfHeight;
        {
            // Width and height are hundredths of a unit, scaled by size and halved: width 50 with
            // size 2 gives half width 0.5.
            final float sizeScale = evaluateParam(particle, 4, progress);
            halfWidth = particleRenderer.width * 0.01f * sizeScale * 0.5f;
            halfHeight = particleRenderer.height * 0.01f * sizeScale * 0.5f;
        }

        // Velocity-aligned: up follows motion, falling back to camera up when nearly still. Right
        // is up crossed with the vector to the camera, so the quad stretches along its path while
        // facing the viewer.
        if (particleRenderer.alignToDirection) {
            scratchUp.set(particle.velocity);
            if (scratchUp.isZero(1e-6f)) scratchUp.set(camera.up);
            scratchUp.nor();
            scratchRight.set(scratchUp).crs(scratch.set(camera.position).sub(particle.position)).nor();
        } else {
            // Billboard: the angle in degrees is Angle plus RotateSpeed times age, turning both
            // axes around the view direction.
            float rotation = evaluateParam(particle, 6, progress)
                    + evaluateParam(particle, 8, progress) * particle.age;
            scratchRight.set(camera.direction).crs(camera.up).nor();
            scratchUp.set(camera.up);
            if (rotation != 0f) {
                scratchRight.rotate(camera.direction, rotation);
                scratchUp.rotate(camera.direction, rotation);
            }
        }
        // Axes become half extents, so corners are position plus or minus right and up.
        scratchRight.scl(halfWidth);
        scratchUp.scl(halfHeight);

        // Cell is truncated and clamped, then read row-major: 4 columns, 2 rows, cell 5 gives
        // column 1, row 1, so u 0.25-0.5 and v 0.5-1.
        final int cellCount = particleRenderer.atlasColumns * particleRenderer.atlasRows;
        final int cell = MathUtils.clamp((int) evaluateParam(particle, 7, progress), 0, cellCount - 1);
        final float u0 = (cell % particleRenderer.atlasColumns) / (float) particleRenderer.atlasColumns;
        final float v0 = (cell / particleRenderer.atlasColumns) / (float) particleRenderer.atlasRows;
        final float u1 = u0 + 1f / particleRenderer.atlasColumns;
        final float v1 = v0 + 1f / particleRenderer.atlasRows;

        final float r = evaluateParam(particle, 0, progress);
        final float g = evaluateParam(particle, 1, progress);
        final float b = evaluateParam(particle, 2, progress);
        final float a = evaluateParam(particle, 3, progress);
        // Clamped because interpolation or random ranges can leave 0..1.
        final float color = Color.toFloatBits(
                MathUtils.clamp(r, 0f, 1f),
                MathUtils.clamp(g, 0f, 1f),
                MathUtils.clamp(b, 0f, 1f),
                MathUtils.clamp(a, 0f, 1f));

        // corner1 is bottom-left and corner2 top-right; the triangles are BL-BR-TR and BL-TR-TL,
        // with v1 at the bottom edge.
        corner1.set(particle.position).sub(scratchRight).sub(scratchUp);
        corner2.set(particle.position).add(scratchRight).add(scratchUp);

        addVertex(corner1.x, corner1.y, corner1.z, u0, v1, color);
        addVertex(particle.position.x + scratchRight.x - scratchUp.x,
                particle.position.y + scratchRight.y - scratchUp.y,
                particle.position.z + scratchRight.z - scratchUp.z, u1, v1, color);
        addVertex(corner2.x, corner2.y, corner2.z, u1, v0, color);

        addVertex(corner1.x, corner1.y, corner1.z, u0, v1, color);
        addVertex(corner2.x, corner2.y, corner2.z, u1, v0, color);
        addVertex(particle.position.x - scratchRight.x + scratchUp.x,
                particle.position.y - scratchRight.y + scratchUp.y,
                particle.position.z - scratchRight.z + scratchUp.z, u0, v0, color);
    }

    /**
     * Reads "<name>.css" as UTF-8. A missing file is cached as null and never retried by this
     * manager.
     */
    public ParticleEffect getEffect(String name) {
        if (effectCache.containsKey(name)) return effectCache.get(name);
        final FileHandle file = Gdx.files.internal("gwm/Particles/" + name + ".css");
        final ParticleEffect effect = file.exists() ? parseEffect(file.readString("UTF-8")) : null;
        effectCache.put(name, effect);
        return effect;
    }

    @Override
    public void dispose() {
        // The manager and its cached effects must not be drawn after this, since their textures
        // are freed.
        renderer.dispose();
        for (final Texture texture : textureCache.values()) {
            if (texture != null) texture.dispose();
        }
    }

    public void updateAndRender(Camera camera, float dt) {
        // Walking backwards lets removeIndex drop a particle without skipping the one after it.
        for (int i = particles.size - 1; i >= 0; i--) {
            final Particle particle = particles.get(i);
            particle.age += dt;
            if (particle.age >= particle.lifeTime) {
                particles.removeIndex(i);
                continue;
            }
            final EmitterGroup group = particle.group;
            // Gravity uses the same hundredths scale as other file values.
            particle.velocity.mulAdd(group.gravity, 0.01f * dt);
            if (group.friction > 0f) {
                // Damping of friction·dt per frame floors at zero, so friction 2 with dt 0.1 keeps
                // 80%, and dt 0.6 stops the particle instead of reversing it.
                particle.velocity.scl(Math.max(0f, 1f - group.friction * dt));
            }
            // Position moves with the already-updated velocity.
            particle.position.mulAdd(particle.velocity, dt);
        }

        if (particles.size == 0) return;

        // Depth test on with writes off: scene geometry hides particles, but particles never hide
        // each other.
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthMask(false);
        Gdx.gl.glEnable(GL20.GL_BLEND);

        GLTexture currentTexture = null;
        boolean currentAdditive = false;
        int vertexCount = 0;

        for (final Particle particle : particles) {
            final ParticleRenderer particleRenderer = particle.group.renderer;
            // Particles with no renderer or texture are skipped and do not force a batch change.
            if (particleRenderer == null || particleRenderer.texture == null) continue;
            // New batch on texture or blend change or at 6000 vertices. Particles are not sorted,
            // so alternating textures make many small batches.
            if (particleRenderer.texture != currentTexture
                    || particleRenderer.additiveBlend != currentAdditive
                    || vertexCount >= 6000) {
                if (currentTexture != null) renderer.end();
                currentTexture = particleRenderer.texture;
                currentAdditive = particleRenderer.additiveBlend;
                // Additive adds source times alpha; otherwise standard alpha blending.
                Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, currentAdditive ? GL20.GL_ONE : GL20.GL_ONE_MINUS_SRC_ALPHA);
                currentTexture.bind(0);
                // The sampler uniform is set after begin, once the renderer's shader is bound,
                // pointing it at unit 0.
                renderer.begin(camera.combined, GL20.GL_TRIANGLES);
                renderer.getShader().setUniformi("u_sampler0", 0);
                vertexCount = 0;
            }
            renderParticle(camera, particle, particleRenderer);
            vertexCount += 6;
        }

        // Flushes the last batch and restores depth writes and the default blend function;
        // blending and depth testing stay enabled.
        if (currentTexture != null) renderer.end();
        Gdx.gl.glDepthMask(true);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * An unknown effect does nothing; groups spawn in file order.
     */
    public void emit(String name, Vector3 position) {
        final ParticleEffect effect = getEffect(name);
        if (effect == null) return;
        for (final EmitterGroup group : effect.emitterGroups) {
            for (int i = 0; i < group.tank; i++) {
                spawnParticle(group, position);
            }
        }
    }

    public static class ParticleEffect {
        final Array<EmitterGroup> emitterGroups = new Array<EmitterGroup>();
    }

    /**
     * Emission, physics and rendering settings parsed from one Group block and the blocks after
     * it.
     */
    private static class EmitterGroup {
        String name;
        final Vector3 gravity = new Vector3();
        float friction;
        ParticleRenderer renderer;

        final Vector3 zonePosition = new Vector3();
        float zoneRadius;

        final Vector3 direction = new Vector3(0, 1, 0);
        float forceMin, forceMax;
        float angleMin, angleMax;
        boolean sphericType;

        int tank;
        /**
         * Both default to 1 when no Model block sets them.
         */
        float minLifeTime = 1f, maxLifeTime = 1f;

        final ParticleParam[] params = new ParticleParam[ParticleEffectManager.getParamNames().length];
    }

    /**
     * inputType picks the fields used: Interpolate reads times and values, DoubleValue the birth
     * and dead values, MutableValue the random ranges, and anything else value. Disabled
     * parameters use DEFAULT_VALUES.
     */
    private static class ParticleParam {
        boolean enabled;
        String inputType = "Normal";
        float value, birthValue, deadValue;
        float birthValue1, birthValue2, deadValue1, deadValue2;
        /**
         * Empty arrays make sampleCurve return value until a curve is parsed.
         */
        float[] times = new float[0];
        float[] values = new float[0];
    }

    private static class ParticleRenderer {
        Texture texture;
        boolean additiveBlend;
        boolean alignToDirection;
        /**
         * In hundredths of a world unit, scaled by the Size parameter.
         */
        float width, height;
        int atlasColumns = 1;
        int atlasRows = 1;
    }

    /**
     * Lives until age reaches lifeTime; startValues and endValues are per-parameter endpoints,
     * indexed like PARAM_NAMES.
     */
    private static class Particle {
        EmitterGroup group;
        float lifeTime;
        float age;

        final Vector3 position = new Vector3();
        final Vector3 velocity = new Vector3();

        final float[] startValues = new float[ParticleEffectManager.getParamNames().length];
        final float[] endValues = new float[ParticleEffectManager.getParamNames().length];
    }
}
