/*
 * Renders a standalone PBR preview of a player character holding a weapon, with optional scope,
 * magazine and backpack, into a sub-rectangle of the screen. The setters swap scenes in the
 * SceneManager only when their key changes. update spins the character by yaw and re-attaches each
 * accessory to animated bones, and renderAt or renderViewport draws the result with this class's
 * own camera. Models come from SceneCache through loadAsset; the lights, IBL cubemaps and BRDF
 * texture built in the constructor are owned here and freed by dispose.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Cubemap;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.glutils.HdpiUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;

import java.util.Objects;

import net.mgsx.gltf.scene3d.attributes.PBRCubemapAttribute;
import net.mgsx.gltf.scene3d.attributes.PBRTextureAttribute;
import net.mgsx.gltf.scene3d.lights.DirectionalLightEx;
import net.mgsx.gltf.scene3d.scene.Scene;
import net.mgsx.gltf.scene3d.scene.SceneAsset;
import net.mgsx.gltf.scene3d.scene.SceneManager;
import net.mgsx.gltf.scene3d.shaders.PBRShaderProvider;
import net.mgsx.gltf.scene3d.utils.IBLBuilder;

public class WeaponScene implements Disposable {
    /**
     * Shared 100x scale applied last to each attached model; anchor offsets are scaled by 100 to
     * match.
     */
    private static final Matrix4 scale = new Matrix4().setToScaling(100f, 100f, 100f);

    private final SceneManager sceneManager;
    /**
     * Field of view is 26 degrees; the 1x1 viewport is replaced on every renderViewport call.
     */
    private final PerspectiveCamera camera = new PerspectiveCamera(26f, 1f, 1f);
    private final Cubemap irradianceMap, radianceMap;
    private final Texture brdfLut;
    private Scene characterScene, gunScene, backpackScene, scopeScene, magScene;
    private final Matrix4 scopeTransform = new Matrix4(), magTransform = new Matrix4();
    private BoneAnimator animator;
    private Animation animationSet;
    private Weapon item;
    private PlayerCharacter actor;
    private String itemKey, backpackKey;
    private String animPrefix = "";
    /**
     * yaw is in degrees about Y, since setToRotation takes degrees; yawVelocity is degrees per
     * second and decays in update.
     */
    private float yaw = -28f, yawVelocity, elapsed;
    /**
     * Read on each render: cameraDistance scales the 4.9-unit eye distance, and cameraHeight
     * raises both eye and target.
     */
    public float cameraDistance = 1f, cameraHeight = 0f;

    public WeaponScene () {
        sceneManager = new SceneManager(GameWorld.createShaderProvider(false), PBRShaderProvider.createDefaultDepth(64));
        DirectionalLightEx key = new DirectionalLightEx();
        key.direction.set(0.5f, -0.6f, -1f).nor();
        key.color.set(1f, 0.93f, 0.85f, 1f);
        key.intensity = 2.4f;
        sceneManager.environment.add(key);
        DirectionalLightEx fill = new DirectionalLightEx();
        fill.direction.set(-0.8f, -0.2f, 0.9f).nor();
        fill.color.set(1f, 0.55f, 0.2f, 1f);
        fill.intensity = 1.6f;
        sceneManager.environment.add(fill);
        // Image-based lighting is baked once from the key light; the builder is freed at once,
        // while the two cubemaps live until dispose because the environment references them.
        IBLBuilder ibl = IBLBuilder.createIndoor(key);
        irradianceMap = ibl.buildIrradianceMap(32);
        radianceMap = ibl.buildRadianceMap(6);
        ibl.dispose();
        brdfLut = new Texture(Gdx.files.classpath("net/mgsx/gltf/shaders/brdfLUT.png"));
        sceneManager.setAmbientLight(0.6f);
        sceneManager.environment.set(new PBRTextureAttribute(PBRTextureAttribute.BRDFLUTTexture, brdfLut));
        sceneManager.environment.set(PBRCubemapAttribute.createSpecularEnv(radianceMap));
        sceneManager.environment.set(PBRCubemapAttribute.createDiffuseEnv(irradianceMap));
        sceneManager.setCamera(camera);
    }

    /**
     * Static, and acts only on SceneCache, not on any instance's scenes.
     */
    public static void initialize () {
        SceneCache.clearAll();
    }

    /**
     * Tries, each with animPrefix: the item's idle hint, then weapon Idle, weapon StandingAim,
     * generic StandingIdle and generic StandingAim. The weapon key is dropped when no prefixed
     * StandingAim exists for it; with prefix P@ and key K, P@KStandingAim validates K before
     * P@KIdle is tried. Can return null, and needs animationSet, which is set whenever animator is
     * non-null.
     */
    private Animation.Clip pickAnimation () {
        String wk = item == null ? "" : item.getAnimationKey();
        if (animationSet.getClip(animPrefix + wk + "StandingAim") == null) wk = "";
        Animation.Clip clip = item != null && !item.animationIdleHint.isEmpty()
            ? animationSet.getClip(animPrefix + item.animationIdleHint) : null;
        if (clip == null && !wk.isEmpty()) {
            clip = animationSet.getClip(animPrefix + wk + "Idle");
            if (clip == null) clip = animationSet.getClip(animPrefix + wk + "StandingAim");
        }
        if (clip == null) clip = animationSet.getClip(animPrefix + "StandingIdle");
        if (clip == null) clip = animationSet.getClip(animPrefix + "StandingAim");
        return clip;
    }

    private static SceneAsset loadAsset (String gameResourcePath) {
        return SceneCache.loadScene(gameResourcePath);
    }

    public static SceneAsset assetFor (PlayerCharacter character) {
        return loadAsset(character.thirdPersonModel);
    }

    /**
     * Replaces rather than adds to the spin speed and nudges yaw at once: kick(1) sets 18 degrees
     * per second and adds 0.9 degrees.
     */
    public void kick (float torque) {
        yawVelocity = torque * 18f;
        yaw += torque * 0.9f;
    }

    @Override
    public void dispose () {
        sceneManager.dispose();
        irradianceMap.dispose();
        radianceMap.dispose();
        brdfLut.dispose();
    }

    /**
     * Converts a rectangle in HUD design units, with y from the top, into window pixels with y
     * from the bottom. For example, with a 1280x720 design on a 1920x1080 window, x 100, y 50,
     * 400x300 becomes x 150, y 555, 600x450.
     */
    public void renderAt (HudRenderer hud, float x, float y, float width, float height) {
        if (characterScene == null) return;
        int screenWidth = Gdx.graphics.getWidth(), screenHeight = Gdx.graphics.getHeight();
        renderViewport(Math.round(x * screenWidth / hud.designWidth), Math.round((hud.designHeight - y - height) * screenHeight / hud.designHeight),
            Math.round(width * screenWidth / hud.designWidth), Math.round(height * screenHeight / hud.designHeight));
    }

    /**
     * Aspect comes from the pixel width and height; the eye sits 0.09 above the target, so the
     * view tilts slightly down.
     */
    public void renderViewport (int x, int y, int width, int height) {
        if (characterScene == null || width <= 0 || height <= 0) return;
        int fullWidth = Gdx.graphics.getWidth(), fullHeight = Gdx.graphics.getHeight();
        camera.viewportWidth = width;
        camera.viewportHeight = height;
        camera.position.set(0f, cameraHeight + 1.02f, cameraDistance * 4.9f);
        camera.lookAt(0f, cameraHeight + 0.93f, 0f);
        camera.near = 0.1f;
        camera.far = 30f;
        camera.update();
        // Takes logical sizes and scales them to the back buffer; the full-screen viewport is
        // restored afterwards, so later drawing is not confined to this rectangle.
        HdpiUtils.glViewport(x, y, width, height);
        sceneManager.render();
        HdpiUtils.glViewport(0, 0, fullWidth, fullHeight);
    }

    /**
     * Keyed by modelPath, so the same path, or null twice, is a no-op even when the earlier load
     * gave no asset.
     */
    public void setBackpack (ConsumerItem backpack) {
        String key = backpack == null ? null : backpack.modelPath;
        if (Objects.equals(key, backpackKey)) return;
        backpackKey = key;
        if (backpackScene != null) sceneManager.removeScene(backpackScene);
        backpackScene = null;
        SceneAsset asset = key == null ? null : loadAsset(key);
        if (asset != null) {
            backpackScene = new Scene(asset.scene);
            sceneManager.addScene(backpackScene);
        }
    }

    public void setActor (PlayerCharacter character) {
        // Skips only when the same character already has a scene, or both are null, so a failed
        // load is retried on the next call.
        if (character == actor && (characterScene != null || character == null)) return;
        actor = character;
        if (characterScene != null) sceneManager.removeScene(characterScene);
        characterScene = null;
        animator = null;
        SceneAsset model = character == null ? null : assetFor(character);
        if (model == null) return;
        characterScene = new Scene(model.scene);
        LodUtils.hideLowerLods(characterScene);
        sceneManager.addScene(characterScene);
        SkeletonData skeleton = SkeletonData.load(character.thirdPersonModel);
        animationSet = null;
        // Animation needs both a skeleton and a non-empty animation name; otherwise animator stays
        // null and update moves the gun and backpack below the model.
        if (skeleton != null && !character.thirdPersonAnim.isEmpty()) {
            animator = new BoneAnimator(characterScene.modelInstance, skeleton);
            animationSet = Animation.load(character.thirdPersonAnim);
            animPrefix = character.thirdPersonAnimHint + "@";
            animator.queueAnimation(pickAnimation(), true, 1f, 0f);
        }
    }

    public void setItem (Weapon weapon) {
        // The key joins the three model paths with '|', so a change to the gun, scope or magazine
        // rebuilds all three scenes.
        String key = weapon == null ? null : weapon.model + "|" + weapon.scopeModel + "|" + weapon.magModel;
        if (Objects.equals(key, itemKey)) return;
        itemKey = key;
        item = weapon;
        // item is assigned first so pickAnimation sees the new weapon; here the clip is switched
        // with animate and 0.25, where setActor queues with 0.
        if (animator != null) {
            Animation.Clip idleClip = pickAnimation();
            if (idleClip != null) animator.animate(idleClip, true, 1f, 0.25f);
        }
        if (gunScene != null) sceneManager.removeScene(gunScene);
        if (scopeScene != null) sceneManager.removeScene(scopeScene);
        if (magScene != null) sceneManager.removeScene(magScene);
        magScene = scopeScene = gunScene = null;
        SceneAsset model = weapon == null ? null : loadAsset(weapon.model);
        if (model == null) return;
        gunScene = new Scene(model.scene);
        sceneManager.addScene(gunScene);
        SceneAsset scopeModel = loadAsset(weapon.scopeModel);
        Node anchor = gunScene.modelInstance.getNode("scope_point", true);
        if (scopeModel != null && anchor != null) {
            scopeScene = new Scene(scopeModel.scene);
            // The anchor's translation is scaled by 100 because the scope is placed before the
            // shared scale: gunPoint times scopeTransform times scale puts its origin where
            // gunPoint times scale puts the gun's anchor.
            scopeTransform.setToTranslation(anchor.globalTransform.getTranslation(new Vector3()).scl(100f));
            sceneManager.addScene(scopeScene);
        }
        SceneAsset magModel = loadAsset(weapon.magModel);
        Node magAnchor = gunScene.modelInstance.getNode("mag_point", true);
        if (magModel != null && magAnchor != null) {
            magScene = new Scene(magModel.scene);
            magTransform.setToTranslation(magAnchor.globalTransform.getTranslation(new Vector3()).scl(100f));
            sceneManager.addScene(magScene);
        }
    }

    public void update (float delta) {
        elapsed += delta;
        yaw += yawVelocity * delta;
        // Velocity shrinks by the factor 1 - 4*delta, clamped at zero: a 1/60 s step keeps about
        // 93%, and a step of 0.25 s or more stops it.
        yawVelocity *= Math.max(0f, 1f - 4f * delta);
        if (characterScene != null) {
            if (animator != null) animator.update(delta);
            // Resets the character transform to a pure Y rotation each frame; every attachment is
            // composed from it, the animator root transform and a bone matrix.
            characterScene.modelInstance.transform.setToRotation(Vector3.Y, yaw);
            Matrix4 gunPoint = animator == null ? null : animator.getBoneMatrixByName("gun_point-node");
            if (gunScene != null && gunPoint != null) {
                gunScene.modelInstance.transform.set(characterScene.modelInstance.transform).mul(animator.rootTransform).mul(gunPoint).mul(scale);
                if (scopeScene != null) scopeScene.modelInstance.transform.set(characterScene.modelInstance.transform).mul(animator.rootTransform).mul(gunPoint).mul(scopeTransform).mul(scale);
                if (magScene != null) magScene.modelInstance.transform.set(characterScene.modelInstance.transform).mul(animator.rootTransform).mul(gunPoint).mul(magTransform).mul(scale);
            } else if (gunScene != null) gunScene.modelInstance.transform.setToTranslation(0f, -10f, 0f);
            if (backpackScene != null) {
                Matrix4 bagPoint = animator == null ? null : animator.getBoneMatrixByName("pos_backbag-node");
                Matrix4 spinePoint = null;
                // Spine3 is the fallback anchor and gets RemotePlayer.backpackOffset; with no
                // animator both anchors stay null, so animator is only dereferenced below when it
                // exists.
                if (bagPoint == null && animator != null) spinePoint = animator.getBoneMatrixByName("Spine3-node");
                Matrix4 backpackTransform = backpackScene.modelInstance.transform;
                if (bagPoint == null && spinePoint == null) backpackTransform.setToTranslation(0f, -10f, 0f);
                else {
                    backpackTransform.set(characterScene.modelInstance.transform).mul(animator.rootTransform).mul(bagPoint != null ? bagPoint : spinePoint);
                    if (bagPoint == null)
                        backpackTransform.mul(RemotePlayer.backpackOffset);
                    backpackTransform.mul(scale);
                }
            }
        }
        sceneManager.update(delta);
    }
}
