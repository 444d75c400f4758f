/*
 * Builds a Bullet ragdoll for a skinned character and keeps its bones following the simulated
 * bodies. The static factory loads an XML rigid and constraint description for one of two body
 * types, caching each result once per path, and rejects it unless every rigid names a bone of the
 * animator's skeleton. The constructor places one capsule body per rigid at its bone's current
 * pose, joins pairs with hinge or cone-twist constraints, and pauses the animator. Each later
 * update writes body poses back as bone override matrices. Dispose, called once, removes
 * everything from the world and hands the bones back to animation.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.bullet.collision.btCapsuleShape;
import com.badlogic.gdx.physics.bullet.collision.btCollisionShape;
import com.badlogic.gdx.physics.bullet.dynamics.btConeTwistConstraint;
import com.badlogic.gdx.physics.bullet.dynamics.btHingeConstraint;
import com.badlogic.gdx.physics.bullet.dynamics.btRigidBody;
import com.badlogic.gdx.physics.bullet.dynamics.btTypedConstraint;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.XmlReader;

/**
 * Bullet ragdoll: rigid bodies and constraints are built from
 * {@code gwm/3D/Character/Extern/Ragdoll{Male,Female}.xml}, and {@link #update} drives the
 * {@link BoneAnimator}'s bones from the body transforms.
 */
public class Ragdoll implements Disposable {

    /** XML cache by path; a missing file is cached as null. */
    private static final ObjectMap<String, RagdollConfig> ragdollCache = new ObjectMap<>();

    private final GameWorld world;
    private final BoneAnimator animator;

    /** Scale of the base transform (length of its first column). */
    private final float scale;
    /** Char transform at ragdoll start: the given transform x root transform. */
    private final Matrix4 baseTransform = new Matrix4();
    /**
     * Maps world space back into the character's model space; update applies it to every body
     * transform.
     */
    private final Matrix4 invBaseTransform = new Matrix4();

    /**
     * Bodies, construction infos and shapes are kept only so that dispose can remove and free
     * them; the name map serves constraint lookup and applyImpulse, and a repeated rigid name
     * leaves only the last body in it.
     */
    private final Array<btRigidBody> bodies = new Array<>();
    private final Array<btRigidBody.btRigidBodyConstructionInfo> bodyInfos = new Array<>();
    private final Array<btCollisionShape> shapes = new Array<>();
    private final Array<btTypedConstraint> constraints = new Array<>();
    private final ObjectMap<String, btRigidBody> bodiesByName = new ObjectMap<>();

    /** Bone index and inverse body->bone offset per rigid. */
    private final int[] boneIndices;
    private final Matrix4[] boneOffsets;

    /**
     * Scratch matrices shared by the constructor and update, so no matrix is allocated per frame.
     */
    private final Matrix4 tmpTransform = new Matrix4();
    private final Matrix4 tmpWorldTransform = new Matrix4();

    /** Time accumulated by {@link #update}. */
    public float elapsedTime;

    private Ragdoll(GameWorld world, BoneAnimator animator, Matrix4 charTransform, RagdollConfig config,
                    Vector3 initialVelocity) {
        this.world = world;
        this.animator = animator;
        baseTransform.set(charTransform).mul(animator.rootTransform);
        invBaseTransform.set(baseTransform).inv();
        final float[] v = baseTransform.val;
        // The length of the first column is taken as one uniform scale, e.g. a character scaled by
        // 2 has column (2,0,0) and scale 2; the same factor is then applied on every axis.
        scale = (float) Math.sqrt(v[Matrix4.M00] * v[Matrix4.M00] + v[Matrix4.M10] * v[Matrix4.M10]
                + v[Matrix4.M20] * v[Matrix4.M20]);

        final int size = config.rigids.size;
        boneIndices = new int[size];
        boneOffsets = new Matrix4[size];

        Vector3 inertia = new Vector3();
        for (int i = 0; i < config.rigids.size; ++i) {
            RigidConfig rigid = config.rigids.get(i);
            // Always non-negative here, because create rejects configs with any unknown bone
            // before calling this constructor.
            boneIndices[i] = animator.skeleton.indexOf(rigid.name);

            // bone -> body local transform
            Matrix4 local = new Matrix4().translate(rigid.position)
                .rotate(Vector3.Z, rigid.rotation.z).rotate(Vector3.Y, rigid.rotation.y).rotate(Vector3.X, rigid.rotation.x);
            // The inverse lets update turn a body pose back into its bone pose.
            boneOffsets[i] = new Matrix4(local).inv();

            // World pose is base x bone x local; scale is stripped because the body transform
            // holds only rotation and translation, so size is carried by the scaled radius and
            // height instead.
            Matrix4 transform = copyTransform(tmpTransform.set(baseTransform)
                .mul(animator.getBoneMatrix(boneIndices[i])).mul(local), new Matrix4());

            // Radius is kept at least 0.01, e.g. radius 0 at scale 1 still gives a 0.01 capsule.
            btCollisionShape shape = new btCapsuleShape(Math.max(0.01f, rigid.radius * scale), rigid.height * scale);
            // Config masses are cut tenfold, e.g. the default 50 becomes 5.
            float mass = rigid.mass * 0.1f;
            shape.calculateLocalInertia(mass, inertia);
            // No motion state, so the pose is set with setWorldTransform and read back with
            // getWorldTransform in update.
            btRigidBody.btRigidBodyConstructionInfo info = new btRigidBody.btRigidBodyConstructionInfo(mass, null, shape, inertia);
            btRigidBody body = new btRigidBody(info);
            body.setWorldTransform(transform);
            body.setDamping(0.05f, 0.6f);
            body.setFriction(0.8f);
            body.setLinearVelocity(initialVelocity);
            // CCD starts at half the scaled radius, e.g. radius 5 at scale 1 gives 2.5.
            body.setCcdMotionThreshold(rigid.radius * scale * 0.5f);
            body.setCcdSweptSphereRadius(rigid.radius * scale * 0.5f);
            // Bodies join collision group 64 and collide only with group 2.
            world.world.addRigidBody(body, (1 << 6), (1 << 1));
            shapes.add(shape);
            bodyInfos.add(info);
            bodies.add(body);
            bodiesByName.put(rigid.name, body);
        }

        for (ConstraintConfig cfg : config.constraints) {
            btRigidBody a = bodiesByName.get(cfg.bodyA);
            btRigidBody b = bodiesByName.get(cfg.bodyB);
            // A constraint naming an unknown body is skipped without error.
            if (a == null || b == null) continue;
            // type 0: hinge frame rotated onto the axis, otherwise euler angles (y, x, z)
            Matrix4 frameA = new Matrix4();
            if (cfg.type == 0) {
                Vector3 axis = new Vector3(cfg.axis).nor();
                // The hinge turns about its frame's Z axis, so Z is rotated onto the configured
                // axis.
                frameA.set(new Quaternion().setFromCross(Vector3.Z, axis));
            } else {
                // For other types the axis vector holds Euler angles in degrees: y as yaw, x as
                // pitch, z as roll.
                frameA.setFromEulerAngles(cfg.axis.y, cfg.axis.x, cfg.axis.z);
            }
            // The pivot is in body A's local space and scaled like the shapes.
            frameA.setTranslation(new Vector3(cfg.pivot).scl(scale));
            // frame B from the current world poses: inv(B) * A * frameA
            Matrix4 frameB = new Matrix4();
            b.getWorldTransform(frameB);
            a.getWorldTransform(tmpWorldTransform);
            // Deriving frame B from both current world poses makes the two frames coincide, so the
            // joint starts out satisfied and does not jerk the bodies.
            frameB.inv().mul(tmpWorldTransform).mul(frameA);

            btTypedConstraint constraint;
            if (cfg.type == 0) {
                btHingeConstraint hinge = new btHingeConstraint(a, b, frameA, frameB);
                // Limits are widened to include zero so the starting pose is allowed, e.g. min 10
                // and max 40 degrees become 0 to 40 degrees, then radians.
                hinge.setLimit(Math.min(0, cfg.minAngle) * MathUtils.degreesToRadians,
                    Math.max(0, cfg.maxAngle) * MathUtils.degreesToRadians);
                constraint = hinge;
            } else {
                btConeTwistConstraint cone = new btConeTwistConstraint(a, b, frameA, frameB);
                // Both swing spans use the absolute max angle and twist gets half of it; minAngle
                // is not read here, e.g. max 30 gives swings of 30 degrees and twist of 15.
                float swing = Math.abs(cfg.maxAngle) * MathUtils.degreesToRadians;
                cone.setLimit(swing, swing, swing * 0.5f);
                constraint = cone;
            }
            // no collisions between connected bodies
            world.world.addConstraint(constraint, true);
            constraints.add(constraint);
        }

        // Playback stays stopped while bodies drive the bones; dispose restarts it.
        animator.paused = true;

        // Writes the starting pose into the bone overrides at once without advancing elapsedTime.
        update(0);
    }

    /**
     * Returns null when no config exists, the animator is null, there are no rigids, or any rigid
     * names a missing bone; all checks run before the constructor, so a rejected ragdoll never
     * adds bodies to the world.
     */
    public static Ragdoll create(GameWorld world, BoneAnimator animator, Matrix4 charTransform, boolean female,
                                 Vector3 initialVelocity) {
        RagdollConfig config = loadConfig(female);
        if (config == null || animator == null || config.rigids.size == 0) return null;
        for (RigidConfig rigid : config.rigids) if (animator.skeleton.indexOf(rigid.name) < 0) return null;
        return new Ragdoll(world, animator, charTransform, config, initialVelocity);
    }

    /** Parser for gwm/3D/Character/Extern/Ragdoll{Male,Female}.xml. */
    private static RagdollConfig loadConfig(boolean female) {
        String base = "gwm/3D/Character/Extern/Ragdoll" + (female ? "Female" : "Male") + ".xml";
        RagdollConfig config = ragdollCache.get(base);
        // containsKey tells a cached missing file (null value) apart from a path not yet tried, so
        // the file system is probed only once per path.
        if (config == null && !ragdollCache.containsKey(base)) {
            FileHandle file = Gdx.files.internal(base);
            if (file.exists()) {
                config = new RagdollConfig();
                XmlReader.Element root = new XmlReader().parse(file);
                for (XmlReader.Element element : root.getChildByName("Rigids").getChildrenByName("Rigid")) {
                    RigidConfig rigid = new RigidConfig();
                    rigid.name = element.getAttribute("name");
                    parseVector(element.getAttribute("pos"), rigid.position);
                    parseVector(element.getAttribute("rot"), rigid.rotation);
                    // Defaults when an attribute is absent: mass 50, radius 5, height 0.
                    rigid.mass = element.getFloatAttribute("mass", 50f);
                    rigid.radius = element.getFloatAttribute("radius", 5f);
                    rigid.height = element.getFloatAttribute("height", 0f);
                    config.rigids.add(rigid);
                }
                for (XmlReader.Element element : root.getChildByName("Constraints").getChildrenByName("Constraint")) {
                    ConstraintConfig cfg = new ConstraintConfig();
                    cfg.bodyA = element.getAttribute("bodyA");
                    cfg.bodyB = element.getAttribute("bodyB");
                    // Type defaults to 1; any value other than 0 builds a cone-twist joint.
                    cfg.type = element.getIntAttribute("type", 1);
                    parseVector(element.getAttribute("pivotA"), cfg.pivot);
                    parseVector(element.getAttribute("inAxisA"), cfg.axis);
                    cfg.minAngle = element.getFloatAttribute("minAngle", -30f);
                    cfg.maxAngle = element.getFloatAttribute("maxAngle", 30f);
                    config.constraints.add(cfg);
                }
            }
            ragdollCache.put(base, config);
        }
        return config;
    }

    /** Copies translation and rotation only, dropping scale. */
    private static Matrix4 copyTransform(Matrix4 transform, Matrix4 target) {
        // Rotation is read normalized so a scaled matrix still gives a unit quaternion.
        return target.set(transform.getTranslation(new Vector3()), transform.getRotation(new Quaternion(), true));
    }

    /**
     * Expects three comma-separated floats, e.g. "1, 2.5, -3" gives (1, 2.5, -3); values past the
     * third are ignored.
     */
    private static void parseVector(String text, Vector3 target) {
        String[] values = text.split(",");
        target.set(Float.parseFloat(values[0].trim()), Float.parseFloat(values[1].trim()),
            Float.parseFloat(values[2].trim()));
    }

    /** Applies the hit impulse to the neck (headshot) or upper spine body, with an upward kick. */
    public void applyImpulse(Vector3 direction, float power, boolean headshot) {
        btRigidBody body = bodiesByName.get(headshot ? "Neck1-node" : "Spine3-node");
        // Falls back to the first body when the named one is absent.
        if (body == null) body = bodies.first();
        // A body with zero inverse mass counts as mass 1.
        float mass = body.getInvMass() > 0 ? 1f / body.getInvMass() : 1f;
        // Power is at least 0.2, e.g. power 0.1 with mass 5 gives an impulse of 0.2 x 4 x 5 = 4
        // along the direction, then y gains another 5.
        Vector3 impulse = new Vector3(direction).nor().scl(Math.max(0.2f, power) * 4f * mass);
        impulse.y += mass;
        body.applyCentralImpulse(impulse);
        // Wakes the body so a sleeping one reacts to the impulse.
        body.activate();
    }

    @Override
    public void dispose() {
        // Constraints go first because they reference the bodies.
        for (btTypedConstraint constraint : constraints) {
            world.world.removeConstraint(constraint);
            constraint.dispose();
        }
        for (btRigidBody body : bodies) {
            world.world.removeRigidBody(body);
            body.dispose();
        }
        // Infos and shapes are freed only after the bodies that use them.
        for (btRigidBody.btRigidBodyConstructionInfo info : bodyInfos) info.dispose();
        for (btCollisionShape shape : shapes) shape.dispose();
        constraints.clear();
        bodies.clear();
        // give the bones back to the animation
        animator.clearOverrides();
        animator.paused = false;
    }

    public void update(float deltaTime) {
        elapsedTime += deltaTime;
        for (int i = 0; i < bodies.size; ++i) {
            bodies.get(i).getWorldTransform(tmpWorldTransform);
            // body world transform -> bone transform in model space
            Matrix4 boneTransform = tmpTransform.set(invBaseTransform).mul(tmpWorldTransform).scale(scale, scale, scale)
                .mul(boneOffsets[i]);
            animator.setOverrideMatrix(boneIndices[i], boneTransform);
        }
        // Applies all override matrices written above in one pass.
        animator.refresh();
    }

    private static class RagdollConfig {
        final Array<RigidConfig> rigids = new Array<>();
        final Array<ConstraintConfig> constraints = new Array<>();
    }

    private static class RigidConfig {
        String name;
        float mass;
        float radius;
        float height;
        /**
         * Body offset from its bone; rotation holds degrees about Z, then Y, then X.
         */
        final Vector3 position = new Vector3();
        final Vector3 rotation = new Vector3();
    }

    private static class ConstraintConfig {
        String bodyA;
        String bodyB;
        int type;
        /**
         * Degrees; hinges use both, cone twists only maxAngle.
         */
        float minAngle;
        float maxAngle;
        final Vector3 pivot = new Vector3();
        final Vector3 axis = new Vector3();
    }
}
