/*
 * Renders and animates another player from network snapshots. applyState stores the latest server
 * values as targets. Each frame, update eases position and yaw toward those targets, derives a
 * velocity from the movement between frames, keeps a capsule collider in the physics world, and
 * switches between the animated body and a ragdoll. It then picks an animation clip and places the
 * attached weapon, scope, magazine and backpack scenes on the body's bones. The visible flag
 * records which scenes are currently added to the scene manager. A player with no snapshot for
 * more than 0.35 s counts as stale: it is hidden, has no collider and cannot be hit.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.physics.bullet.collision.btCapsuleShape;
import com.badlogic.gdx.physics.bullet.collision.btCollisionObject;
import com.badlogic.gdx.utils.Disposable;
import com.bravobex.game.net.Network;

import net.mgsx.gltf.scene3d.scene.Scene;

/** A remote player rendered from {@link Network.PlayerState} snapshots.
 *  Positions are interpolated between snapshots; the scene gets
 *  {@link RimLighting} colours for regen / shield status. */
public class RemotePlayer implements Disposable
{
    /**
     * Shared with the server player list; setWeapon and setBackpack write the weapon id and
     * backpack name back into it, so it reflects what is shown.
     */
    public final Network.PlayerInfo info;

    /**
     * yaw is smoothed toward targetYaw in update, while pitch is copied directly from each
     * snapshot.
     */
    public float yaw, pitch;
    public boolean crouching;
    /**
     * armor is body armor plus head armor; armorMax is the highest total seen since the last
     * spawn.
     */
    public int health = 100, armor, armorMax;
    public boolean alive;
    public final FootstepTrigger effects = new FootstepTrigger();
    public final ShootEffectRenderer.ShootState trail = new ShootEffectRenderer.ShootState();

    private final GameWorld game;
    private final boolean female;
    /**
     * Each scene is in the scene manager only while visible; the weapon parts and backpack are
     * also kept out while ragdolling or dead.
     */
    private Scene bodyScene, weaponScene, scopeScene, magScene, backpackScene;
    private String backpackName;
    private BoneAnimator animator;
    private Animation animSet;
    private Ragdoll ragdoll;
    private btCollisionObject collider;
    /**
     * Records which capsule the collider holds, so the shape is swapped only when crouching
     * changes.
     */
    private boolean colliderCrouched;

    private final Matrix4 tmpMatrix = new Matrix4();
    private final Vector3 tmpVector = new Vector3();

    /** Yaw offset added to the network yaw when orienting the body model. */
    public static float yawOffset = 180f;

    /** Shared capsule collision shapes; one standing, one crouched. */
    private static btCapsuleShape standingCapsule, crouchCapsule;

    // snapshot interpolation targets
    private final Vector3 position = new Vector3();
    /**
     * Last snapshot position; position moves a fraction of the way toward it each frame.
     */
    private final Vector3 targetPosition = new Vector3();
    /**
     * Observed velocity in world units per second, smoothed from frame-to-frame position changes.
     */
    private final Vector3 velocity = new Vector3();
    /**
     * Position at the previous update; its difference from position gives the raw velocity.
     */
    private final Vector3 prevPosition = new Vector3();
    private float targetYaw;
    private boolean hasState, moving, regenActive, shieldActive, flashActive;
    /**
     * Seconds since the last applyState; above 0.35 the player is treated as stale.
     */
    private float stateAge;

    // locomotion and attack animation
    private Animation.Clip currentAnim;
    /**
     * Seconds left in the current attack or throw clip; while positive, chooseAnim keeps returning
     * currentAnim.
     */
    private float animTimer;
    /**
     * Step of the attack chain, 0 to 2; reaching 2 stops the chain.
     */
    private int attackIndex;
    private boolean attackHeavy;
    /**
     * animPrefix is the character's anim hint plus "@"; weaponPrefix is the weapon's animation
     * key, or empty when the clip set has no aim clip for it.
     */
    private String animPrefix = "", weaponPrefix = "";
    private String gunNodeName = "gun_point-node";
    private final RimLighting.GlowPulse regenFade = new RimLighting.GlowPulse();
    private final RimLighting.Blinker shieldFade = new RimLighting.Blinker();

    private LodUtils.LodSwitcher lodSwitcher;
    /**
     * headPitch is the smoothed pitch used for the spine and neck bend; aimBlend runs from 0 to 1
     * and drives the laser's blend toward the gun while reloading.
     */
    private float headPitch, aimBlend;
    /**
     * wasMoving provides the hysteresis for the moving/standing threshold in chooseAnim.
     */
    private boolean visible, wasMoving;
    /**
     * Body-relative run direction: "", "Back", "Right" or "Left"; kept between frames so the
     * choice is sticky.
     */
    private String moveDir = "";
    private static final Vector3 spineAxis = new Vector3(-1, 0, 0);

    private final BoundingBox bounds = new BoundingBox();

    public RemotePlayer(Network.PlayerInfo info, GameWorld game)
    {
        this.info = info;
        this.game = game;
        // The character definition supplies the models and animations; female is passed on to the
        // ragdoll.
        PlayerCharacter def = PlayerCharacter.findById(info.character);
        this.female = def.female;
        // If the third-person model file is missing, bodyScene stays null and show never adds the
        // player to the scene.
        if (Gdx.files.internal(def.thirdPersonModel).exists())
        {
            bodyScene = new Scene(game.getSceneAsset(def.thirdPersonModel).scene);
            lodSwitcher = new LodUtils.LodSwitcher(bodyScene);
            SkeletonData skeleton = SkeletonData.load(def.thirdPersonModel);
            // An animator is created only when a skeleton and an animation path both exist;
            // without one, update falls back to a static pose and squashes the model to show
            // crouching.
            if (skeleton != null && def.thirdPersonAnim != null && !def.thirdPersonAnim.isEmpty())
            {
                animator = new BoneAnimator(bodyScene.modelInstance, skeleton);
                animSet = Animation.load(def.thirdPersonAnim);
                animPrefix = def.thirdPersonAnimHint + "@";
            }
        }
        // Runs while visible is still false, so setWeapon only builds the weapon scenes and adds
        // nothing to the scene manager.
        setWeapon(Weapon.getById(info.weapon));
        String back = info.back; // setBackpack skips no-op changes, so reset first
        info.back = null;
        setBackpack(back);
    }

    /** Sync stats/team/weapon/backpack from the latest server player list. */
    public void syncInfo(Network.PlayerInfo other)
    {
        // Stats are copied every time, but setWeapon runs only on a weapon change because it
        // rebuilds the scenes; setBackpack returns early by itself when nothing changed.
        info.kills = other.kills;
        info.deaths = other.deaths;
        info.headshots = other.headshots;
        info.team = other.team;
        if (other.weapon != info.weapon) setWeapon(Weapon.getById(other.weapon));
        setBackpack(other.back);
    }

    public boolean isSprinting()
    {
        // 2.25 is 1.5 squared, so this means horizontal speed above 1.5 units/s; the vertical
        // limit keeps falls and jumps from counting as sprinting.
        return isActive() && visible && !crouching
            && velocity.x * velocity.x + velocity.z * velocity.z > 2.25f && Math.abs(velocity.y) < 2f;
    }

    public void applyState(Network.PlayerState state)
    {
        // A snapshot arriving after a gap longer than 0.35 s (the player was stale and hidden) is
        // treated as a teleport, so the body snaps rather than sliding across the map.
        boolean respawned = hasState && stateAge > 0.35f;
        stateAge = 0f;
        targetPosition.set(state.x, state.y, state.z);
        targetYaw = state.yaw;
        pitch = state.pitch;
        crouching = state.crouch;
        if (state.alive && !alive) armorMax = 0; // fresh spawn: reset bar full scale
        alive = state.alive;
        health = state.health;
        armor = state.armor + state.headArmor;
        // Example: a spawn with 50 armor and 25 head armor sets armorMax to 75; later armor of 40
        // then shows as 40 out of 75.
        armorMax = Math.max(armorMax, armor);
        moving = state.moving;
        regenActive = state.regen;
        shieldActive = state.shielded;
        // On the first snapshot or after a gap, position, previous position, velocity and yaw are
        // all reset, so no false velocity feeds the sprint test or a ragdoll impulse.
        if (!hasState || respawned)
        {
            position.set(targetPosition);
            prevPosition.set(targetPosition);
            velocity.setZero();
            yaw = targetYaw;
            hasState = true;
        }
    }

    public void update(float dt)
    {
        stateAge += dt;
        // frame-rate independent smoothing factor
        float lerp = Math.min(1f, dt * 15f);
        // Example: at 60 fps, dt is about 0.0167, so position covers about a quarter of the
        // remaining gap each frame; at dt of 1/15 s or more it jumps straight to the target.
        position.lerp(targetPosition, lerp);
        // Wraps the difference into the range -180 to 180 so the shorter way round is taken.
        // Example: target 10 and yaw 350 give (-340 + 540) % 360 - 180 = 20, a turn of +20 instead
        // of -340.
        float dyaw = ((targetYaw - yaw) % 360f + 540f) % 360f - 180f;
        yaw += dyaw * lerp;
        // prevPosition.sub(position) overwrites prevPosition with prev minus current, and
        // scl(-1/dt) turns that into (current - prev)/dt. This is allowed only because
        // prevPosition is reset on the next line. Skipping dt of 0 avoids dividing by zero.
        if (dt > 0) velocity.lerp(prevPosition.sub(position).scl(-1f / dt),
            Math.min(1f, dt * 10f)); // observed velocity, smoothed
        prevPosition.set(position);
        // Runs before the ragdoll checks; updateCollider removes the collider itself while the
        // player is inactive or ragdolling.
        updateCollider();

        reloadTimer -= dt;
        // The timer counts down only while positive. When it reaches zero, the next attack step
        // plays, up to step 2, so one attack plays at most steps 0, 1 and 2.
        if (animTimer > 0f && (animTimer -= dt) <= 0f && attackIndex < 2)
            playAttack(attackIndex + 1); // continue the 3-part combo
        // Alive again while a ragdoll exists (a respawn): the ragdoll is removed and the
        // attachments come back.
        if (alive && ragdoll != null) stopRagdoll();
        // A ragdoll starts only for a visible, animated body; otherwise the dead player is simply
        // hidden by the shouldShow check below.
        if (!alive && ragdoll == null && visible && animator != null) startRagdoll();
        if (ragdoll != null)
        {
            ragdoll.update(dt);
            // After 10 s the corpse is removed. Since alive is false and visible is now false, the
            // ragdoll is not started again on the next frame.
            if (ragdoll.elapsedTime > 10f) { stopRagdoll(); hide(); }
            return;
        }
        boolean shouldShow = alive && stateAge <= 0.35f;
        if (shouldShow != visible) { if (shouldShow) show(); else hide(); }
        if (bodyScene == null || !visible) return;
        // The shield glow takes priority: when it is above zero, it replaces the regen value and
        // the colour becomes red.
        float ownRegen = regenFade.next(dt, regenActive && alive);
        float ownShield = shieldFade.update(dt, shieldActive && alive);
        Color strobe = RimLighting.greenColor;
        if (ownShield > 0f) { ownRegen = ownShield; strobe = RimLighting.redColor; }
        // flashActive allows one more pass after the glow reaches zero, so the rim colour is
        // written once with zero intensity to clear it; after that pass the block is skipped. The
        // backpack is not tinted.
        if (ownRegen > 0f || flashActive)
        {
            RimLighting.applyRimColor(bodyScene.modelInstance, ownRegen, strobe);
            if (weaponScene != null) RimLighting.applyRimColor(weaponScene.modelInstance, ownRegen, strobe);
            if (scopeScene != null) RimLighting.applyRimColor(scopeScene.modelInstance, ownRegen, strobe);
            if (magScene != null) RimLighting.applyRimColor(magScene.modelInstance, ownRegen, strobe);
            flashActive = ownRegen > 0f;
        }
        Camera camera = game.sceneManager.camera;
        if (lodSwitcher != null && camera != null)
        {
            float dist = camera.position.dst(position);
            // 54 degrees is used as the field of view for cameras that are not perspective
            // cameras.
            float fov = (camera instanceof PerspectiveCamera) ? ((PerspectiveCamera) camera).fieldOfView : 54f;
            lodSwitcher.update(dist, fov);
        }
        if (animator != null)
        {
            // the smoothed pitch bends the spine, the remainder goes to the neck
            headPitch += (pitch - headPitch) * lerp;
            // The spine takes up to 40 degrees of the pitch and the neck takes the rest, up to 30
            // degrees. Example: headPitch 60 gives spine 40 and neck 20; headPitch 80 gives spine
            // 40 and neck 30.
            float target = MathUtils.clamp(headPitch, -40f, 40f);
            animator.setOverrideRotation("Spine3-node", spineAxis, target);
            animator.setOverrideRotation("NeckHead-node", spineAxis,
                MathUtils.clamp(headPitch - target, -30f, 30f));
            Animation.Clip clip = chooseAnim();
            // Phase carry example: if the playing run clip is 0.3 s into 0.6 s and the new run
            // clip lasts 0.8 s, the new clip starts at 0.4 s.
            Animation.Clip playing = animator.getAnimation();
            // run to run switch: carry the phase over so the gait stays continuous
            if (clip != null && clip != playing && isRunAim(clip) && isRunAim(playing)
                && playing.duration > 0f)
                animator.animateFrom(clip, true, 1f, 0.20f, animator.getTime() / playing.duration * clip.duration);
            else if (clip != null)
                animator.animate(clip, clip != currentAnim, 1f, 0.20f);
            // The frustum result is passed so the animator can treat off-screen bodies
            // differently.
            animator.advanceTime(dt, isInView());
        }
        // The transform is rebuilt from scratch every frame; yawOffset turns the model so that it
        // faces along the network yaw.
        bodyScene.modelInstance.transform.setToTranslation(position).rotate(Vector3.Y, yaw + yawOffset);
        // Without an animator, crouching is shown by scaling the body to 70% of its height.
        if (animator == null && crouching) bodyScene.modelInstance.transform.scale(1f, 0.7f, 1f);
        // The attachments are placed after the body, because each one starts from the body
        // transform set just above.
        placeWeapon(weaponScene, weaponMatrix);
        placeWeapon(scopeScene, scopeMatrix);
        placeWeapon(magScene, magMatrix);
        placeBackpack();
    }

    public float getHeight()
    {
        // These heights match the ones used by the collider and by hitTest.
        return crouching ? 1.25f : 1.8f;
    }

    public boolean isActive()
    {
        // The same 0.35 s staleness limit as in update decides whether the player can collide and
        // be hit.
        return alive && hasState && stateAge <= 0.35f;
    }

    public boolean hasState()
    {
        return hasState;
    }

    /** Place the player at once, without interpolation, and mark it alive. */
    public void snapTo(float x, float y, float z, float newYaw)
    {
        position.set(x, y, z);
        targetPosition.set(x, y, z);
        // prevPosition and velocity are reset too, so the jump does not show up as a burst of
        // observed speed.
        prevPosition.set(position);
        velocity.setZero();
        targetYaw = newYaw;
        yaw = newYaw;
        alive = true;
        hasState = true;
    }

    /** Swap the held weapon models and the weapon animation prefix. */
    public void setWeapon(Weapon w)
    {
        info.weapon = w.id;
        // Hiding first removes the old scenes from the scene manager before the references are
        // replaced; show re-adds the new ones.
        boolean wasVisible = visible;
        hide();
        weaponScene = (w.model != null && Gdx.files.internal(w.model).exists())
            ? new Scene(game.getSceneAsset(w.model).scene) : null;
        scopeScene = (w.scopeModel != null && Gdx.files.internal(w.scopeModel).exists())
            ? new Scene(game.getSceneAsset(w.scopeModel).scene) : null;
        magScene = (weaponScene != null && w.magModel != null && Gdx.files.internal(w.magModel).exists())
            ? new Scene(game.getSceneAsset(w.magModel).scene) : null;
        weaponMatrix.idt();
        scopeMatrix.idt();
        // The scope offset comes from the weapon model's scope_point node. It is scaled by 100,
        // like the modelScale applied after it in placeWeapon, so the scope lands on the scaled
        // weapon's point.
        Node point = weaponScene == null ? null : weaponScene.modelInstance.getNode("scope_point", true);
        if (point != null) scopeMatrix.translate(point.globalTransform.getTranslation(new Vector3()).scl(100f));
        magMatrix.idt();
        point = weaponScene == null ? null : weaponScene.modelInstance.getNode("mag_point", true);
        // The magazine is offset the same way, from mag_point.
        if (point != null) magMatrix.translate(point.globalTransform.getTranslation(new Vector3()).scl(100f));
        else magScene = null; // no mag_point: no separate magazine
        // bone the weapon is attached to
        gunNodeName = w.isBomb ? "Bomb_R-node" : w.isMelee ? "melee_position-node" : "gun_point-node";
        animTimer = 0; // stale attack clip must not win over the fresh weapon's state
        String wp = w.getAnimationKey();
        // The weapon key is kept only if the clip set has a StandingAim or RunAim clip for it;
        // otherwise the generic clips are used.
        weaponPrefix = (animSet != null && !wp.isEmpty() && (animSet.getClip(animPrefix + wp + "StandingAim") != null
            || animSet.getClip(animPrefix + wp + "RunAim") != null)) ? wp : "";
        if (wasVisible) show();
        // show() above may have added the new gun and the backpack. A dead or ragdolling body must
        // hold neither.
        if (ragdoll != null || !alive) { // strip the stale gun mid-ragdoll
            if (weaponScene != null) game.sceneManager.removeScene(weaponScene);
            if (scopeScene != null) game.sceneManager.removeScene(scopeScene);
            if (magScene != null) game.sceneManager.removeScene(magScene);
            if (backpackScene != null) game.sceneManager.removeScene(backpackScene);
        }
    }

    /** Swap the wearable backpack model (null = none). Idempotent. */
    public void setBackpack(String back)
    {
        // Null-aware equality check: setting the same name, or null twice, does nothing.
        if (back == null ? backpackName == null : back.equals(backpackName)) return;
        // The old backpack is removed only when visible, since that is the only time it is in the
        // scene manager.
        if (backpackScene != null && visible) game.sceneManager.removeScene(backpackScene);
        backpackName = back;
        info.back = back;
        backpackScene = null;
        // An unknown name or a missing model file leaves backpackScene null, while the name is
        // still recorded.
        ConsumerItem def = ConsumerItem.findByName(back);
        if (def != null && def.modelPath != null && Gdx.files.internal(def.modelPath).exists())
            backpackScene = new Scene(game.getSceneAsset(def.modelPath).scene);
        // Added under the same conditions that show and the ragdoll logic use for attachments.
        if (backpackScene != null && visible && alive && ragdoll == null)
            game.sceneManager.addScene(backpackScene);
    }

    /** Start the weapon's three-step attack clip chain; heavy picks the
     *  alternate set. */
    public void startAttack(boolean heavy, int index)
    {
        // The chain always starts at step 0; update plays the later steps as each clip's timer
        // runs out.
        attackHeavy = heavy;
        playAttack(0);
    }

    /** Play step index (0..2) of the attack chain. */
    private void playAttack(int index)
    {
        attackIndex = index;
        Animation.Clip clip = animSet == null || weaponPrefix.isEmpty() ? null
            : animSet.getClip(animPrefix + weaponPrefix + "StandingAttack" + (attackHeavy ? 3 : 1) + "ABC".charAt(index));
        // A missing clip ends the chain, and chooseAnim returns to locomotion.
        if (clip == null) { animTimer = 0; return; }
        currentAnim = clip;
        animTimer = clip.duration;
        // The first step blends in over 0.1 s and follow-up steps over 0.02 s, so the combo stays
        // tight.
        if (animator != null && visible) // queue so the strike plays once, overriding stale idles
            animator.queueAnimation(clip, false, 1f, index == 0 ? 0.1f : 0.02f);
    }

    /** Start reloading: the reload pose plays until the timer runs out. */
    public void startReload()
    {
        // Counted down in update; while it is positive, chooseAnim prefers the reload clip and
        // getLaserRay blends toward the gun.
        reloadTimer = 2f;
    }

    private float reloadTimer;

    /** Play the grenade throw pose. */
    public void throwGrenade()
    {
        if (animSet == null) return;
        Animation.Clip clip = animSet.getClip(animPrefix + "Grenade"
            + (crouching ? "CrouchThrow" : "StandingThrow"));
        // A crouching throw falls back to the standing clip if no crouch clip exists.
        if (clip == null) clip = animSet.getClip(animPrefix + "GrenadeStandingThrow");
        if (clip == null) return;
        currentAnim = clip;
        animTimer = clip.duration;
        attackIndex = 2; // last step, so no further attack step follows
        if (animator != null && visible) animator.queueAnimation(clip, false, 1f, 0.1f);
    }

    /** Pick the clip: a running attack, the reload pose, the aim pose at
     *  rest, or the run clip for the body-relative movement direction. */
    private Animation.Clip chooseAnim()
    {
        String stand = crouching ? "Crouch" : "";
        if (animTimer > 0 && currentAnim != null) return currentAnim; // mid-strike combo step
        if (reloadTimer > 0f) {
            Animation.Clip reload = findAnim(crouching ? "CrouchReload" : "StandingReload", false);
            if (reload != null) return reload;
        }
        float speed = velocity.len();
        // Hysteresis: movement starts above 0.6 units/s and stops below 0.3 units/s, so a speed of
        // 0.45 keeps the previous state. A server moving flag forces movement on.
        boolean horizontal = moving || speed > (wasMoving ? 0.3f : 0.6f);
        wasMoving = horizontal;             // sticky threshold
        if (!horizontal) return findAnim(crouching ? "CrouchAim" : "StandingAim", true);
        // body-relative direction, with a sticky choice so crossing 45°
        // doesn't flip the clip back & forth
        float yr = yaw * MathUtils.degreesToRadians;
        // forward is the velocity's dot product with the facing (-sin, -cos), the same direction
        // getLaserRay uses; strafe uses the right vector (cos, -sin). Example: with yaw 0,
        // velocity (0,0,-2) gives forward 2, and velocity (2,0,0) gives strafe 2, which selects
        // Right.
        float forward = velocity.x * -MathUtils.sin(yr) + velocity.z * -MathUtils.cos(yr);
        float strafe = velocity.x * MathUtils.cos(yr) + velocity.z * -MathUtils.sin(yr);
        float f = Math.abs(forward), s = Math.abs(strafe);
        // Below 0.3 units/s the previous direction is kept, for example while moving only because
        // of the server flag.
        if (speed > 0.3f)
        {
            // When running forward or back, a switch to strafing needs s above 1.3 times f; when
            // strafing, a switch back needs f above 1.3 times s. Example: f of 1 and s of 1.2
            // keeps whichever choice was already made.
            boolean fwd = moveDir.isEmpty() || moveDir.equals("Back") ? !(s > f * 1.3f) : f > s * 1.3f;
            moveDir = fwd ? (forward >= 0 ? "" : "Back") : (strafe > 0 ? "Right" : "Left");
        }
        // Example: crouching while strafing left looks up "CrouchRunLeftAim".
        return findAnim(stand + "Run" + moveDir + "Aim", true);
    }

    /** Clip lookup: the weapon-themed variant first (aim poses), falling
     *  back to the themeless clip. */
    private Animation.Clip findAnim(String suffix, boolean aim)
    {
        // Only chooseAnim calls this, and only when an animator exists, which the constructor sets
        // up together with animSet.
        Animation.Clip themed = (aim && !weaponPrefix.isEmpty())
            ? animSet.getClip(animPrefix + weaponPrefix + suffix) : null;
        // The C4 weapon key falls back to the Grenade clips for its aim poses.
        if (themed == null && aim && "C4".equals(weaponPrefix)) // thrower set
            themed = animSet.getClip(animPrefix + "Grenade" + suffix);
        // Falls back to the clip with no weapon theme, which may also be null.
        return themed != null ? themed : animSet.getClip(animPrefix + suffix);
    }

    public Vector3 getPosition()
    {
        return position;
    }

    private void show()
    {
        // Returns early when already shown, so repeated calls never add scenes twice.
        if (visible || bodyScene == null) return;
        game.sceneManager.addScene(bodyScene);
        if (weaponScene != null) game.sceneManager.addScene(weaponScene);
        if (scopeScene != null) game.sceneManager.addScene(scopeScene);
        if (magScene != null) game.sceneManager.addScene(magScene);
        if (backpackScene != null) game.sceneManager.addScene(backpackScene);
        visible = true;
    }

    private void hide()
    {
        if (!visible) return;
        game.sceneManager.removeScene(bodyScene);
        if (weaponScene != null) game.sceneManager.removeScene(weaponScene);
        if (scopeScene != null) game.sceneManager.removeScene(scopeScene);
        if (magScene != null) game.sceneManager.removeScene(magScene);
        if (backpackScene != null) game.sceneManager.removeScene(backpackScene);
        visible = false;
    }

    /** True for the moving aim clips ("...Run...Aim"). */
    private static boolean isRunAim(Animation.Clip clip)
    {
        // Matches names such as "RunAim", "RunLeftAim" or "CrouchRunBackAim", which are the clips
        // eligible for phase carry-over.
        return clip != null && clip.name.contains("Run") && clip.name.endsWith("Aim");
    }

    /** Frustum test around the body, passed to the animator update. */
    private boolean isInView()
    {
        Camera camera = game.sceneManager.camera;
        if (camera == null) return true;
        // A sphere of radius 4 centred 1 unit above the feet, so a body partly in view still
        // counts as visible.
        tmpVector.set(position).add(0, 1f, 0);
        return camera.frustum.sphereInFrustum(tmpVector, 4f);
    }

    private void startRagdoll()
    {
        // neutral torso so the corpse doesn't freeze bent
        animator.setOverrideRotation("Spine3-node", spineAxis, 0f);
        animator.setOverrideRotation("NeckHead-node", spineAxis, 0f);
        // The ragdoll starts from the current pose and transform and is seeded with the observed
        // velocity, so the corpse keeps its momentum. If no ragdoll could be created, the body is
        // hidden.
        ragdoll = Ragdoll.create(game, animator, bodyScene.modelInstance.transform, female, velocity);
        if (ragdoll == null) { hide(); return; }
        // The attachments leave the scene while the body itself stays as the ragdoll.
        if (weaponScene != null) game.sceneManager.removeScene(weaponScene);
        if (scopeScene != null) game.sceneManager.removeScene(scopeScene);
        if (magScene != null) game.sceneManager.removeScene(magScene);
        if (backpackScene != null) game.sceneManager.removeScene(backpackScene);
    }

    private void stopRagdoll()
    {
        ragdoll.dispose();
        ragdoll = null;
        // The attachments return only if the body is still shown.
        if (visible)
        {
            if (weaponScene != null) game.sceneManager.addScene(weaponScene);
            if (scopeScene != null) game.sceneManager.addScene(scopeScene);
            if (magScene != null) game.sceneManager.addScene(magScene);
            if (backpackScene != null) game.sceneManager.addScene(backpackScene);
        }
    }

    /** Kill the player and push its ragdoll horizontally away from source. */
    public void knockback(Vector3 source, float power, boolean head)
    {
        alive = false;
        if (ragdoll == null && visible && animator != null) startRagdoll();
        // Impulses are applied only in the first 0.5 s of a ragdoll, so later hits do not keep
        // throwing the corpse around.
        if (ragdoll != null && source != null && ragdoll.elapsedTime < 0.5f)
        {
            // Horizontal push away from the source. Example: position (2,0,0) and source (0,1,0)
            // give (2,0,0). If the positions coincide, the push goes along +Z.
            Vector3 push = new Vector3(position).sub(source);
            push.y = 0;
            if (push.isZero(0.001f)) push.set(0, 0, 1);
            ragdoll.applyImpulse(push, power, head);
        }
    }

    /**
     * Used only when the body has no pos_backbag-node bone and the backpack hangs from Spine3-node
     * instead.
     */
    public static final Matrix4 backpackOffset = new Matrix4().translate(15.68f, 6.86f, 0.03f)
        .rotate(new Quaternion(0, -0.7085f, 0, 0.7057f));
    /**
     * Applied last to every attachment; the same factor of 100 scales the local offsets of the
     * scope and magazine.
     */
    private static final Matrix4 modelScale = new Matrix4().setToScaling(100f, 100f, 100f);
    private final Matrix4 weaponMatrix = new Matrix4();
    private final Matrix4 scopeMatrix = new Matrix4();
    private final Matrix4 magMatrix = new Matrix4();

    /** Attach a weapon part to the weapon bone (gunNodeName, falling back
     *  to gun_point-node); without a bone it gets a fixed offset. */
    private void placeWeapon(Scene scene, Matrix4 local)
    {
        if (scene == null) return;
        // Starts from the body transform, then adds the root transform, the bone matrix, the
        // part's local offset and the scale, in that order.
        Matrix4 out = scene.modelInstance.transform.set(bodyScene.modelInstance.transform);
        Matrix4 gun = animator == null ? null : animator.getBoneMatrixByName(gunNodeName);
        if (gun == null && animator != null) gun = animator.getBoneMatrixByName("gun_point-node");
        if (gun == null)
        {
            // no bone: fixed offset in front of the body
            out.translate(0.2f, 1.3f, -0.3f);
            // The fixed-offset fallback is not scaled by modelScale.
            return;
        }
        out.mul(animator.rootTransform).mul(gun);
        if (local != null) out.mul(local);
        out.mul(modelScale);
    }

    /** Hang the backpack on the back so it's visible in third person. */
    private void placeBackpack()
    {
        if (backpackScene == null) return;
        Matrix4 out = backpackScene.modelInstance.transform.set(bodyScene.modelInstance.transform);
        Matrix4 bag = animator == null ? null : animator.getBoneMatrixByName("pos_backbag-node");
        Matrix4 anchor = bag != null ? bag
            : (animator != null ? animator.getBoneMatrixByName("Spine3-node") : null);
        // Without an animator, or without either bone, the backpack uses a fixed offset behind the
        // body and is not scaled.
        if (anchor == null) { out.translate(0, 1.3f, 0.15f); return; }
        out.mul(animator.rootTransform).mul(anchor);
        if (bag == null) out.mul(backpackOffset); // pos_backbag-node already sits on the pack
        out.mul(modelScale);
    }

    private void updateCollider()
    {
        // Inactive or ragdolling players have no collider, so the ragdoll body is the only physics
        // shape for a corpse.
        if (!isActive() || ragdoll != null) { removeCollider(); return; }
        // The capsule shapes are created once, on first use, and shared by all remote players.
        if (standingCapsule == null)
        {
            standingCapsule = new btCapsuleShape(0.35f, 1.0999999f);
            crouchCapsule = new btCapsuleShape(0.35f, 0.55f);
        }
        if (collider == null)
        {
            collider = new btCollisionObject();
            collider.setCollisionShape(crouching ? crouchCapsule : standingCapsule);
            colliderCrouched = crouching;
            game.world.addCollisionObject(collider, 256, 32);
        }
        else if (colliderCrouched != crouching)
        {
            collider.setCollisionShape(crouching ? crouchCapsule : standingCapsule);
            colliderCrouched = crouching;
        }
        // capsule center at half the body height
        float h = crouching ? 1.25f : 1.8f;
        // Example: standing at y 0 puts the capsule centre at y 0.9; crouching puts it at y 0.625.
        collider.setWorldTransform(tmpMatrix.setToTranslation(position.x, position.y + h * 0.5f, position.z));
    }

    private void removeCollider()
    {
        if (collider == null) return;
        game.world.removeCollisionObject(collider);
        collider.dispose();
        collider = null;
    }

    /** Bounding box test along the ray; headshot = hit within 0.3 of the
     *  top. Returns the hit distance or -1. */
    public float hitTest(Ray ray, boolean[] headshot)
    {
        // Stale or dead players cannot be hit.
        if (!isActive()) return -1f;
        // An axis-aligned box 0.7 wide and deep, as tall as getHeight, standing on the player's
        // position.
        bounds.set(new Vector3(position.x - 0.35f, position.y, position.z - 0.35f),
            new Vector3(position.x + 0.35f, position.y + getHeight(), position.z + 0.35f));
        Vector3 hit = new Vector3();
        if (Intersector.intersectRayBounds(ray, bounds, hit))
        {
            // Example: standing at y 0 makes the top 1.8, so hits above y 1.5 are headshots.
            // headshot[0] is written only when the ray hits.
            headshot[0] = hit.y > position.y + getHeight() - 0.3f;
            return hit.dst(ray.origin);
        }
        return -1f;
    }

    /** Laser origin and direction of this player's gun in world space;
     *  while reloading the ray blends from the head toward the gun. */
    public boolean getLaserRay(Vector3 out, Vector3 aim, Vector3 normal)
    {
        Weapon weapon = Weapon.getById(info.weapon);
        if (weapon == null || weapon.laserColor == null) return false;
        // The laser needs a loaded weapon model on a visible, living body.
        if (weaponScene == null || !visible || !alive) return false;
        if (!SceneAttachments.getLaserPoint(weaponScene, out)) return false;
        out.mul(weaponScene.modelInstance.transform); // gun-local -> world
        // Starts from head height, aiming along yaw and pitch in the same facing convention as
        // chooseAnim.
        aim.set(position).add(0, crouching ? 1f : 1.7f, 0); // head height
        float yr = yaw * MathUtils.degreesToRadians;
        float pr = pitch * MathUtils.degreesToRadians;
        normal.set(-MathUtils.sin(yr) * MathUtils.cos(pr), MathUtils.sin(pr), -MathUtils.cos(yr) * MathUtils.cos(pr)).nor();
        // Changes once per call, not per second: it rises by 0.16 while reloading and falls by
        // 0.07 otherwise. Full blend takes about 7 calls, and returning to zero takes about 15.
        aimBlend = MathUtils.clamp(aimBlend + (reloadTimer > 0f ? 0.16f : -0.07f), 0f, 1f);
        if (aimBlend > 0f)
        {
            float weight = Interpolation.smooth.apply(aimBlend);
            // The gun's forward direction is its local +X axis, rotated into world space.
            dir.set(Vector3.X).rot(weaponScene.modelInstance.transform).nor();
            normal.lerp(dir, weight).nor(); // head direction -> gun-forward
            aim.lerp(out, weight);
        }
        return true;
    }

    /** Muzzle point of this player's gun, in world space, into out. */
    public boolean getMuzzlePoint(Vector3 out)
    {
        if (weaponScene == null || !visible) return false;
        if (!SceneAttachments.getMuzzlePoint(weaponScene, Weapon.getById(info.weapon), out)) return false;
        out.mul(weaponScene.modelInstance.transform); // muzzle -> world
        return true;
    }

    private final Vector3 muzzlePosition = new Vector3(), muzzleRight = new Vector3(), muzzleUp = new Vector3();

    /** Draw the shot effect at the gun's muzzle in world space. */
    public void drawTrail(ShootEffectRenderer renderer, Camera camera, float radius)
    {
        // Nothing is drawn unless a shot effect is running and the weapon is shown on a living
        // body.
        if (!trail.isAlive()) return;
        Weapon weapon = Weapon.getById(info.weapon);
        if (weaponScene == null || !visible || !alive) return;
        if (!SceneAttachments.getMuzzlePoint(weaponScene, weapon, muzzlePosition)) return;
        Matrix4 transform = weaponScene.modelInstance.transform;
        muzzlePosition.mul(transform);
        muzzleRight.set(Vector3.X).rot(transform);
        muzzleUp.set(Vector3.Y).rot(transform);
        // The muzzle scale is multiplied by 0.01, the inverse of the 100 model scale.
        renderer.renderShot(camera, trail, muzzlePosition, muzzleRight, muzzleUp, weapon.muzzleScale * 0.01f, weapon.muzzleColor, radius);
    }

    // scratch vector for the gun-forward direction
    private final Vector3 dir = new Vector3();

    @Override
    public void dispose()
    {
        // The ragdoll is removed first, then the physics collider, and finally the body and
        // attachment scenes.
        if (ragdoll != null) stopRagdoll();
        removeCollider();
        hide();
    }
}
