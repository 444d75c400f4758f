/*
 * Drives the first-person weapon view, with its own SceneManager and close-range camera that share
 * the world's lighting environment. The scenes drawn are the animated hand rig, the gun, and
 * optional mag, scope and right-part slot scenes. setWeapon has to run before the per-frame
 * methods, because it stores weaponDef, loads the scenes, picks the bone names and precomputes the
 * pivot, scope and mag matrices. Each update advances a small state machine (idle, draw, fire,
 * reload, melee) that picks the clip BoneAnimator plays. It then builds gunTransform from recoil,
 * bob and grenade raise and pins every scene to a bone. render draws the scenes plus the muzzle
 * flash and laser point. getAimPoint and unprojectPoint carry points from the view camera into the
 * world camera's space.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Disposable;

import net.mgsx.gltf.scene3d.scene.Scene;
import net.mgsx.gltf.scene3d.scene.SceneManager;

public class GunView implements Disposable {
    /**
     * FLIP_SCALE mirrors X and Z and shrinks by 100, and MODEL_SCALE restores the factor of 100,
     * so attached models end up mirrored at unit scale.
     */
    private static final Matrix4 FLIP_SCALE = new Matrix4().setToScaling(-0.01f, 0.01f, -0.01f);
    private static final Matrix4 MODEL_SCALE = new Matrix4().setToScaling(100f, 100f, 100f);
    private Scene gunScene;
    private final GameWorld world;
    private final PerspectiveCamera viewCamera;
    private final Animation animations;
    private final String namePrefix;
    private Scene handScene;
    public boolean hidden;
    private BoneAnimator animPlayer;
    private float lastReloadTime;
    /**
     * Defaults for a standard rifle; setWeapon overwrites all three bone names per weapon kind.
     */
    private String gunNodeName = "gun_position-node";
    private String magNodeName = "G_mag_R-node";
    private String partNodeName = "G_part_1-node";
    private boolean aiming;
    private boolean bombArmed;
    private final SoundBank soundPlayer;
    private Weapon weaponDef;
    /**
     * Kept in [0, 1]: fire adds 0.6 with a cap at 1, and update removes 8 per second, so a single
     * shot of 0.6 fades out in 0.075 s.
     */
    private float recoil;
    /**
     * baseTransform is the gun's sub-pivot times the optional fpOffset; scopeTransform and
     * magTransform are copies of it, moved to the scope_point and mag_point nodes.
     */
    private final Matrix4 baseTransform = new Matrix4();
    private final Matrix4 scopeTransform = new Matrix4();
    private final Matrix4 magTransform = new Matrix4();
    private final SceneHandle magSlot = new SceneHandle(), scopeSlot = new SceneHandle(), rightSlot = new SceneHandle();
    private final Matrix4 gunTransform = new Matrix4();
    private final Matrix4 tmpTransform = new Matrix4();

    private final ShootEffectRenderer shooter = new ShootEffectRenderer();
    private final ShootEffectRenderer.ShootState shootState = new ShootEffectRenderer.ShootState();
    private final Vector3 muzzleWorldPosition = new Vector3();
    private final Vector3 muzzleWorldRight = new Vector3(), muzzleWorldUp = new Vector3();
    public TrailRenderer trails;
    private final Vector3 laserWorldPosition = new Vector3();
    private AnimState state = AnimState.IDLE;
    private float bobTime;
    private float grenadeRaise;
    private boolean reloadStage1Played, reloadStage2Played; // tracks if this reload's mag SFX has been played yet

    private enum AnimState {
        IDLE,
        DRAW,
        FIRE,
        RELOAD,
        MELEE
    }
    /**
     * Stage 0 means a single Reload clip with timed mag sounds; stages 1 to 3 follow the Reload1,
     * looping Reload2 and Reload3 clips.
     */
    private int reloadStage;
    /**
     * Amplitude of the bob and sway: it eases toward 1 while moving, 0.25 while moving and aiming,
     * and 0 otherwise.
     */
    private float aimBlend;
    private final SceneManager sceneManager;
    private final Matrix4 viewInverse = new Matrix4();
    private final Vector3 swayDirection = new Vector3();
    private final Quaternion lastRotation = new Quaternion();
    private final Quaternion currentRotation = new Quaternion();
    private final Quaternion deltaRotation = new Quaternion();
    /**
     * Goes from 0 to 1 as the reload or draw rotation sway fades in, and is smoothed in
     * updateSway.
     */
    private float swayBlend;
    /**
     * Null unless the weapon has an fpOffset; when it is null, updateRightSlot falls back to a
     * plain bone attachment.
     */
    private Matrix4 pivotOffset;
    private Animation.Clip scopeAnim;

    /**
     * handScene and animPlayer are only created when the rig loads and the model file exists;
     * without them update only ticks the scene manager.
     */
    public GunView(GameWorld world, PlayerCharacter character,
                   SoundBank soundPlayer) {
        this.world = world;
        this.soundPlayer = soundPlayer;

        // separate scene manager with its own camera for the first-person view
        sceneManager = GameWorld.createSceneManager();
        sceneManager.environment = world.sceneManager.environment;

        viewCamera = new PerspectiveCamera(60, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        // A near plane of 0.01 and a far plane of 10 suit geometry that stays right in front of
        // the camera at the origin.
        viewCamera.near = 0.01f;
        viewCamera.far = 10f;
        viewCamera.position.setZero();
        viewCamera.direction.set(0, 0, -1);
        viewCamera.update();
        sceneManager.setCamera(viewCamera);

        this.animations = Animation.load(character.firstPersonAnim);
        // Clip names take the form prefix@key_Name, so a hint "Hands" with key "AK" looks up
        // "Hands@AK_Fire" for Fire.
        namePrefix = character.firstPersonAnimHint + "@";
        SkeletonData rig = SkeletonData.load(character.firstPersonModel);
        if (rig != null && Gdx.files.internal(character.firstPersonModel).exists()) {
            handScene = new Scene(world.getSceneAsset(character.firstPersonModel).scene);
            animPlayer = new BoneAnimator(handScene.modelInstance, rig);
            sceneManager.addScene(handScene);
        }
    }

    /**
     * In stage 0, the eject and attach sounds each play once, when the clip time passes their
     * thresholds; a negative threshold turns a sound off. In stage 1, it waits for Reload1 to end
     * and then loops Reload2. In stage 2, it replays the shell sound on every loop wrap and moves
     * to Reload3 once the remaining reload time fits inside Reload3.
     */
    private void updateReload(WeaponState weaponState) {
        float t = animPlayer.getTime();
        if (reloadStage == 0) {
            if (!reloadStage1Played && weaponDef.reloadTimeMagEject >= 0 && t >= weaponDef.reloadTimeMagEject) {
                reloadStage1Played = true;
                if (weaponDef.reloadSound1 != null && !weaponDef.reloadSound1.isEmpty())
                    soundPlayer.queue(weaponDef.reloadSound1, 0.8f, 0);
            }
            if (!reloadStage2Played && weaponDef.reloadTimeMagAttach >= 0 && t >= weaponDef.reloadTimeMagAttach) {
                reloadStage2Played = true;
                if (weaponDef.reloadSound2 != null && !weaponDef.reloadSound2.isEmpty())
                    soundPlayer.queue(weaponDef.reloadSound2, 0.8f, 0);
            }
            // Stage 0 leaves lastReloadTime untouched, because it only matters for detecting the
            // Reload2 wrap.
            return;
        }
        if (reloadStage == 1 && animPlayer.isAnimationDone()) {
            reloadStage = 2;
            animPlayer.queueAnimation(findAnimation("Reload2"), true, 1f, 0.05f);
            soundPlayer.queue("sfx_sg_reload_single", 0.8f, 0);
        } else if (reloadStage == 2) {
            // A looped clip restarting makes time drop, for example from 0.48 on the last frame to
            // 0.02 now, which signals that one more shell went in.
            if (t < lastReloadTime)
                soundPlayer.queue("sfx_sg_reload_single", 0.8f, 0);
            Animation.Clip r3 = findAnimation("Reload3");
            if (r3 != null && weaponState.getReloadRemaining() <= r3.duration) {
                reloadStage = 3;
                animPlayer.queueAnimation(r3, false, 1f, 0.05f);
                soundPlayer.queue("sfx_sg_reload02", 0.8f, 0);
            }
        }
        lastReloadTime = animPlayer.getTime();
    }

    /** Places a scene at a bone of the hand rig, with an optional offset applied after. */
    private void attachToNode(Scene scene, String boneName, Matrix4 offset) {
        // Null scenes are skipped so empty slots can be passed. The bone lookup falls back first
        // to the current gun bone and then to "gun_position-node", and the result is gunTransform
        // × bone × offset × MODEL_SCALE.
        if (scene == null) return;
        Matrix4 boneMatrix = animPlayer.getBoneMatrixByName(boneName);
        if (boneMatrix == null) boneMatrix = animPlayer.getBoneMatrixByName(gunNodeName);
        if (boneMatrix == null) boneMatrix = animPlayer.getBoneMatrixByName("gun_position-node");
        scene.modelInstance.transform.set(gunTransform).mul(boneMatrix);
        if (offset != null) scene.modelInstance.transform.mul(offset);
        scene.modelInstance.transform.mul(MODEL_SCALE);
    }

    private void updateRightSlot() {
        if (rightSlot.scene == null) return;
        // When no pivotOffset exists, gun stays null so that the part uses a plain attachment to
        // its own bone.
        Matrix4 gun = pivotOffset == null ? null : animPlayer.getBoneMatrixByName(gunNodeName);
        Matrix4 part = animPlayer.getBoneMatrixByName(partNodeName);
        if (gun == null || part == null) {
            attachToNode(rightSlot.scene, partNodeName, null);
            return;
        }
        // gun_bone * pivotOffset * gun_bone^-1 * part_bone
        rightSlot.scene.modelInstance.transform.set(gunTransform).mul(gun).mul(pivotOffset).mul(tmpTransform.set(gun).inv()).mul(part).mul(MODEL_SCALE);
    }

    private Animation.Clip findAnimation(String name) {
        // Firearms without their own clip borrow the M4A1 clip of the same name; melee, grenade
        // and bomb weapons get null instead.
        Animation.Clip clip = animations.getClip(namePrefix + weaponDef.getAnimationKey() + "_" + name);
        if (clip == null && !weaponDef.isMelee && !weaponDef.isGrenade && !weaponDef.isBomb) {
            clip = animations.getClip(namePrefix + "M4A1_" + name);
        }
        return clip;
    }

    /** Finds a scope animation for this weapon. */
    private Animation.Clip findScopeAnim(Weapon weapon) {
        if (weapon.isMelee || weapon.scopeAimAnimation == null || weapon.scopeAimAnimation.isEmpty()) return null;
        // The exact name is tried first, then the first clip the map's iteration yields whose name
        // starts with it.
        String expected = namePrefix + weapon.scopeAimAnimation + "_ScopeAim";

        Animation.Clip clip = animations.getClip(expected);
        if (clip != null) return clip;

        // fall back to the first clip whose name starts with the expected one
        for (Animation.Clip c : animations.clips.values()) {
            if (c.name.startsWith(expected)) return c;
        }

        return null;
    }

    /** Returns the clip's duration, capped at 0.5 for grenades. */
    private float clampedDuration(Animation.Clip clip) {
        // For a grenade whose clip lasts 1.2 s, this gives 0.5, which is the point where the idle
        // Recharge clip is cut and restarted.
        return weaponDef.isGrenade ? Math.min(0.5f, clip.duration) : clip.duration;
    }

    private Scene loadScene(String file) {
        // Returns null when the file is null or missing; otherwise the new scene is also added to
        // sceneManager so it renders.
        if (file != null && Gdx.files.internal(file).exists()) {
            Scene scene = new Scene(world.getSceneAsset(file).scene);
            sceneManager.addScene(scene);
            return scene;
        }
        return null;
    }

    private void swapSlotScene(SceneHandle slot, String file) {
        // The old scene is removed before the new one loads, and a null or missing file leaves the
        // slot empty.
        Scene old = slot.scene;
        if (old != null) sceneManager.removeScene(old);
        slot.scene = loadScene(file);
    }

    private boolean inReloadWindow() {
        // True only during a single-clip reload, between mag eject and attach, for example t = 0.7
        // with eject 0.4 and attach 1.1. That is the window in which the mag follows the hand's
        // mag bone.
        if (state != AnimState.RELOAD || reloadStage != 0 || animPlayer == null) return false;
        float t = animPlayer.getTime();
        return weaponDef.reloadTimeMagEject >= 0 && t >= weaponDef.reloadTimeMagEject && t < weaponDef.reloadTimeMagAttach;
    }

    private void playState(AnimState state, Animation.Clip clip, float speed) {
        // A null clip drops the state straight to IDLE, so that update never waits on a clip that
        // was never queued; fire blends over 0.03 s, other states over 0.12 s.
        this.state = clip == null ? AnimState.IDLE : state;
        if (animPlayer != null && clip != null) {
            animPlayer.queueAnimation(clip, false, speed, state == AnimState.FIRE ? 0.03f : 0.12f);
        }
    }

    public void setWeapon(Weapon weapon) {
        // The order here matters: gunScene must load before the pivot and node lookups, and
        // baseTransform must be final before it is copied into the scope and mag transforms.
        weaponDef = weapon;
        // remove and readd gun scene
        if (gunScene != null) sceneManager.removeScene(gunScene);
        gunScene = loadScene(weapon.model);
        // Bomb takes precedence over melee, and melee over rightHandReload, when picking the gun
        // bone.
        gunNodeName = weapon.isBomb ? "Bomb_R-node" : weapon.isMelee ? "melee_R_position-node" : weapon.rightHandReload ? "L_gun_position-node" : "gun_position-node";
        magNodeName = weapon.rightHandReload ? "G_mag_R_L-node" : "G_mag_R-node";
        partNodeName = weapon.rightHandReload ? "L_G_part_1-node" : "G_part_1-node";

        swapSlotScene(magSlot, weapon.magModel);
        swapSlotScene(scopeSlot, weapon.scopeModel);
        swapSlotScene(rightSlot, weapon.partModel);

        SceneAttachments.getSubPivotTransform(gunScene, baseTransform);

        // per-weapon offset applied in pivot space; kept separately for the right part slot
        pivotOffset = null;
        float[] corr = weapon.fpOffset;
        if (corr != null) {
            Matrix4 u = SceneAttachments.buildOffsetTransform(corr, new Matrix4()), m = new Matrix4(baseTransform);
            // pivotOffset = base × u × base⁻¹ expresses the offset u in the space before the
            // pivot, while baseTransform itself becomes base × u.
            pivotOffset = m.mul(u).mul(new Matrix4(baseTransform).inv());
            baseTransform.mul(u);
        }

        scopeTransform.set(baseTransform);
        Node sn = gunScene == null ? null : gunScene.modelInstance.getNode("scope_point", true);
        // The node translation is scaled by 100 to match the 100× MODEL_SCALE the transform is
        // later combined with.
        if (sn != null) scopeTransform.translate(sn.globalTransform.getTranslation(new Vector3()).scl(100));

        magTransform.set(baseTransform);
        Node mn = gunScene == null ? null : gunScene.modelInstance.getNode("mag_point", true);
        if (mn != null) magTransform.translate(mn.globalTransform.getTranslation(new Vector3()).scl(100));

        scopeAnim = findScopeAnim(weapon);
        aiming = false;
        bombArmed = false;
        playState(AnimState.DRAW, findAnimation("Recharge"), 1f);
        soundPlayer.queue(weapon.isMelee ? "sfx_deploy_knife" : "sfx_deploy_maingun", 0.7f, 0);
    }

    public float playThrow() {
        // Returns the throw time: the Throw clip's length, or 0.6 when no clip exists, in which
        // case state is left as it was.
        Animation.Clip clip = findAnimation("Throw");
        if (clip == null) return 0.6f;
        state = AnimState.FIRE;
        if (animPlayer != null) animPlayer.queueAnimation(clip, false, 1f, 0.1f);
        return clip.duration;
    }

    public void update(float delta, LocalPlayer player, WeaponState weaponState) {
        // Per frame, in order: decay recoil, update state transitions, pick the idle clip, advance
        // the animator, compute the procedural offsets, place every scene, then update the scene
        // manager.
        recoil = Math.max(0, recoil - delta * 8f);

        // The field of view is reset to 54 every frame, overriding the 60 from the constructor.
        viewCamera.fieldOfView = 54f;
        viewCamera.update();
        if (animPlayer == null || weaponDef == null) {
            sceneManager.update(delta);
            return;
        }
        // leave the reload state once the weapon is no longer reloading
        if (state == AnimState.RELOAD && !weaponState.isReloading()) state = AnimState.IDLE;
        if (state == AnimState.RELOAD) updateReload(weaponState);
        else if (state != AnimState.IDLE && (animPlayer.isAnimationDone() || (state == AnimState.DRAW && weaponDef.isGrenade && animPlayer.getTime() >= 0.5f)))
            state = AnimState.IDLE;

        if (state == AnimState.IDLE && weaponDef.isBomb) {
            // An armed bomb plays its Active clip; otherwise the plain prefix+"C4" clip is looked
            // up without the weapon key.
            Animation.Clip clip = bombArmed ? findAnimation("Active") : animations.getClip(namePrefix + "C4");
            if (clip != null) animPlayer.animate(clip, true, 1f, 0.15f);
        } else if (state == AnimState.IDLE && (weaponDef.isMelee || weaponDef.isGrenade)) {
            Animation.Clip run = findAnimation("Run");
            Animation.Clip recharge = findAnimation("Recharge");
            if (player.moving && player.isGrounded() && run != null) animPlayer.animate(run, true, 1f, 0.2f);
            else if (recharge != null) {
                // restart Recharge only when another clip plays or it has run past its clamped end
                if (animPlayer.getAnimation() != recharge || animPlayer.getTime() > clampedDuration(recharge) + 0.01f)
                    animPlayer.animateFrom(recharge, false, 0f, 0.2f, clampedDuration(recharge));
            }
        } else if (state == AnimState.IDLE) {
            // Precedence: Run when the player has landed, is moving and is grounded; otherwise the
            // scope clip while aiming; otherwise Aim.
            Animation.Clip clip = player.landed && player.moving && player.isGrounded() ? findAnimation("Run") : aiming ? scopeAnim : findAnimation("Aim");
            if (clip != null) animPlayer.animate(clip, true, 1f, aiming ? 0.12f : 0.2f);
        }
        animPlayer.update(delta);

        // procedural sway and bob while moving on the ground
        boolean moving = player.moving && player.isGrounded() && !player.landed;
        // The bob phase advances at 9 rad/s, or 6 rad/s while crouching.
        if (moving) bobTime += delta * (player.crouching ? 6f : 9f);
        float target = moving ? (aiming ? 0.25f : 1f) : 0f;
        // An exponential ease: at 60 fps, delta × 7 ≈ 0.117 closes about 12% of the remaining gap
        // each frame.
        aimBlend += (target - aimBlend) * Math.min(1f, delta * 7f);
        // amplitude scaled by the aim blend
        float swayX = MathUtils.sin(bobTime) * 0.6f * aimBlend, bobY = -Math.abs(MathUtils.cos(bobTime)) * 0.5f * aimBlend;

        // grenades are raised while idle
        boolean kick = weaponDef.isGrenade && state == AnimState.IDLE;
        // Eases toward a 4-unit lift at 10 per second, and back toward 0 outside the idle grenade
        // state.
        grenadeRaise += ((kick ? 4f : 0f) - grenadeRaise) * Math.min(1f, delta * 10f);

        // hand origin with the animation's root transform cancelled out
        gunTransform.set(FLIP_SCALE).translate(swayX, bobY + grenadeRaise, -recoil * 1.5f);
        handScene.modelInstance.transform.set(gunTransform).mul(tmpTransform.set(animPlayer.rootTransform).inv());
        attachToNode(gunScene, gunNodeName, baseTransform);
        attachToNode(scopeSlot.scene, gunNodeName, scopeTransform);
        // during the reload window the mag follows the mag bone, otherwise it sits at mag_point on the gun
        if (inReloadWindow()) attachToNode(magSlot.scene, magNodeName, null);
        else attachToNode(magSlot.scene, gunNodeName, magTransform);
        updateRightSlot();

        sceneManager.update(delta);
    }

    public void cancelReload() {
        // Only the state changes here; startReload resets reloadStage and the sound flags on the
        // next reload.
        if (state == AnimState.RELOAD) state = AnimState.IDLE;
    }

    @Override
    public void dispose() {
        sceneManager.dispose();
        shooter.dispose();
    }

    public boolean isDrawing() {
        return state == AnimState.DRAW && animPlayer != null && !animPlayer.isAnimationDone();
    }

    public void fire() {
        // Recoil and the muzzle-flash state are set on every shot, but the Fire clip is skipped
        // while aiming or reloading.
        recoil = Math.min(1f, recoil + 0.6f);
        shootState.initFire();
        if (!aiming && state != AnimState.RELOAD) {
            playState(AnimState.FIRE, findAnimation("Fire"), 1f);
        }
    }

    /**
     * Returns 90% of the Fire clip's length when it is longer than 0.5 seconds, otherwise 0.
     */
    public float fireCooldown() {
        Animation.Clip fire = weaponDef == null ? null : findAnimation("Fire");
        // A 0.8 s Fire clip gives 0.72; a 0.4 s clip gives 0.
        return fire != null && fire.duration > 0.5f ? fire.duration * 0.9f : 0f;
    }

    public boolean hasScopeAnim() {
        return scopeAnim != null;
    }

    /** Maps the gun's laser point from the view camera into the world camera's space. */
    public boolean unprojectPoint(Vector3 output) {
        // The point is moved into view space by the gun transform, and its distance from the view
        // camera (at the origin) is kept. It is then projected to a pixel, a world pick ray is
        // cast through that pixel (with Y flipped between the projection's and the pick ray's
        // screen origins), and the point is set at the same distance along the ray.
        if (hidden || weaponDef == null || weaponDef.laserColor == null || !SceneAttachments.getLaserPoint(gunScene, output)) return false;
        output.mul(gunScene.modelInstance.transform);
        Camera worldCamera = world.sceneManager.camera;
        float dis = output.len();
        viewCamera.project(output);
        Ray ray = worldCamera.getPickRay(output.x, Gdx.graphics.getHeight() - output.y);
        output.set(ray.direction).scl(dis).add(ray.origin);
        return true;
    }

    /**
     * Computes the view direction swayed by the gun's rotation during reload or draw and returns the blend factor.
     */
    public float updateSway(Vector3 output, float delta) {
        boolean active = state == AnimState.RELOAD || state == AnimState.DRAW;
        gunScene.modelInstance.transform.getRotation(currentRotation, true);

        if (!active && swayBlend <= 0) lastRotation.set(currentRotation);

        // blend in while active, back out otherwise
        swayBlend = MathUtils.clamp(swayBlend + (active ? delta * 10f : -delta * 4f), 0, 1);

        float f = Interpolation.smooth.apply(swayBlend);

        // rotation of the gun relative to its rotation before the sway started
        deltaRotation.set(lastRotation).conjugate().mulLeft(currentRotation);
        swayDirection.set(0, 0, -1);
        deltaRotation.transform(swayDirection);

        // inv view to world
        output.set(0, 0, -1).lerp(swayDirection, f).nor();
        output.rot(viewInverse.set(world.sceneManager.camera.view).inv()).nor();
        return f;
    }

    public Color getTintColor() {
        return weaponDef == null ? null : weaponDef.laserColor;
    }

    public float melee(boolean heavy, int patternIndex) {
        // patternIndex is clamped to 0–2 to pick suffix A, B or C, so 5 gives 'C' and -1 gives
        // 'A'; heavy attacks use Attack3 instead of Attack1.
        char suffix = "ABC".charAt(Math.max(0, Math.min(2, patternIndex)));
        Animation.Clip clip = findAnimation((heavy ? "Attack3" : "Attack1") + suffix);
        if (clip == null) return 0f;
        playState(AnimState.MELEE, clip, 1f);
        return clip.duration;
    }

    public float getMeleeProgress() {
        // Returns -1 outside melee; otherwise the clip's fraction played, capped at 1, with a
        // duration floor of 0.01 to avoid dividing by zero.
        if (state != AnimState.MELEE || animPlayer == null || animPlayer.getAnimation() == null) return -1f;
        return Math.min(1f, animPlayer.getTime() / Math.max(0.01f, animPlayer.getAnimation().duration));
    }

    public void render(float delta) {
        if (hidden) return;
        sceneManager.render();
        // The flash is only drawn while the shoot state is alive and the gun has a muzzle point;
        // its size, 0.01 × muzzleScale, matches the view's 0.01 scale.
        if (shootState.isAlive() && SceneAttachments.getMuzzlePoint(gunScene, weaponDef, muzzleWorldPosition)) {
            Matrix4 transform = gunScene.modelInstance.transform;
            muzzleWorldPosition.mul(transform);
            muzzleWorldRight.set(Vector3.X).rot(transform);
            muzzleWorldUp.set(Vector3.Y).rot(transform);
            shooter.renderShot(viewCamera, shootState, muzzleWorldPosition, muzzleWorldRight, muzzleWorldUp, 0.01f * weaponDef.muzzleScale, weaponDef.muzzleColor, delta);
        }
        // The laser dot needs a trail renderer, a laser color and a laser point on the gun model.
        if (trails != null && weaponDef != null && weaponDef.laserColor != null && SceneAttachments.getLaserPoint(gunScene, laserWorldPosition)) {
            laserWorldPosition.mul(gunScene.modelInstance.transform);
            trails.renderPoint(viewCamera, laserWorldPosition, 0.07f, weaponDef.laserColor);
        }
    }

    public void resize(int width, int height) {
        viewCamera.viewportWidth = width;
        viewCamera.viewportHeight = height;
        viewCamera.update();
        // The view camera's viewport follows the screen so the weapon keeps its proportions after
        // a resize.
        sceneManager.updateViewport(width, height);
    }

    public Vector3 getAimPoint(Vector3 output) {
        Camera worldCamera = world.sceneManager.camera;
        // Without a muzzle point, the aim point is 0.75 units ahead of the world camera; otherwise
        // the point is mapped the same way as in unprojectPoint.
        if (!SceneAttachments.getMuzzlePoint(gunScene, weaponDef, output))
            return output.set(worldCamera.position).mulAdd(worldCamera.direction, 0.75f);
        output.mul(gunScene.modelInstance.transform);
        float dis = output.len();
        viewCamera.project(output);
        Ray ray = worldCamera.getPickRay(output.x, Gdx.graphics.getHeight() - output.y);
        return output.set(ray.direction).scl(dis).add(ray.origin);
    }

    public void removeScenes() {
        // Only the gun and right-part scenes are removed; the hand, mag and scope scenes stay in
        // the manager.
        if (gunScene != null) sceneManager.removeScene(gunScene);
        if (rightSlot.scene != null) sceneManager.removeScene(rightSlot.scene);
    }

    public void startReload() {
        // Clears the per-reload sound flags and the loop-wrap tracker before any clip is queued.
        reloadStage1Played = reloadStage2Played = false;
        reloadStage = 0;
        lastReloadTime = 0;
        // weapons use either a single Reload clip or Reload1/Reload2/Reload3 stages; a dedicated Reload clip takes precedence
        boolean singleClip = animations.getClip(namePrefix + weaponDef.getAnimationKey() + "_Reload") != null;
        if (singleClip || findAnimation("Reload1") == null) {
            playState(AnimState.RELOAD, findAnimation("Reload"), 1.0f);
        } else {
            reloadStage = 1;
            playState(AnimState.RELOAD, findAnimation("Reload1"), 1f);
            soundPlayer.queue("sfx_sg_reload01", 0.8f, 0);
        }
    }

    /**
     * Returns how long the staged reload animations will take, with Reload2 repeated per bullet. Single-clip weapons use their clip's own duration.
     */
    public float getReloadDuration(WeaponState weaponState) {
        // For example, with 8 bullets per mag, 5 loaded and 10 in reserve, bullets = min(3, 10) =
        // 3; with r1 = 0.5, r2 = 0.6 and r3 = 0.7, that gives 0.5 + 1.8 + 0.7 = 3.0 s. At least
        // one bullet is always counted.
        Animation.Clip single = findAnimation("Reload");
        if (single != null && animations.getClip(namePrefix + weaponDef.getAnimationKey() + "_Reload") != null)
            return single.duration;
        Animation.Clip r1 = findAnimation("Reload1"), r2 = findAnimation("Reload2"), r3 = findAnimation("Reload3");
        // Without the full set of stages, this uses the borrowed Reload clip if one is found,
        // otherwise the weapon's configured reloadTime.
        if (r1 == null || r2 == null || r3 == null) return single == null ? weaponState.weapon.reloadTime : single.duration;
        int bullets = Math.max(1, Math.min(weaponState.weapon.numBullets - weaponState.magazineAmmo, weaponState.reserveAmmo));
        return r1.duration + r2.duration * bullets + r3.duration;
    }

    public void setAiming(boolean b) {
        // Aiming only takes effect when the weapon has a scope clip to play.
        aiming = b && scopeAnim != null;
    }

    public void setBombArmed(boolean b) {
        // Only a bomb weapon can be armed; the flag switches its idle clip to Active.
        bombArmed = b && weaponDef != null && weaponDef.isBomb;
    }

    public void applyColor(float f, Color color) {
        // The rim color goes to each loaded scene, and empty slots are skipped.
        Scene[] scenes = {handScene, gunScene, magSlot.scene, scopeSlot.scene, rightSlot.scene};
        for (Scene scene : scenes) {
            if (scene == null) continue;
            RimLighting.applyRimColor(scene.modelInstance, f, color);
        }
    }

    /**
     * A mutable holder, so swapSlotScene can replace the scene behind a final field.
     */
    private static class SceneHandle {
        Scene scene;
    }
}
