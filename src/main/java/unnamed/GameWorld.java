/*
 * Loads and runs one level. It builds the PBR scene with its sun light, image-based lighting and
 * sky, plus water and lightmap renderers, and a Bullet physics world holding the level collision
 * mesh and per-model shot meshes. The constructor does all loading from MapData. update steps
 * physics at a fixed rate, and render draws sky, lightmapped geometry, scene models and water in
 * that order. The raycast methods share one callback, whose last result getHitId, getHitNormal and
 * hasHit read back. Everything created is gathered in disposables and freed by dispose.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Cubemap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.utils.ShaderProvider;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.physics.bullet.Bullet;
import com.badlogic.gdx.physics.bullet.collision.ClosestRayResultCallback;
import com.badlogic.gdx.physics.bullet.collision.btBvhTriangleMeshShape;
import com.badlogic.gdx.physics.bullet.collision.btCollisionDispatcher;
import com.badlogic.gdx.physics.bullet.collision.btCollisionObject;
import com.badlogic.gdx.physics.bullet.collision.btDbvtBroadphase;
import com.badlogic.gdx.physics.bullet.collision.btDefaultCollisionConfiguration;
import com.badlogic.gdx.physics.bullet.collision.btGhostPairCallback;
import com.badlogic.gdx.physics.bullet.collision.btTriangleMesh;
import com.badlogic.gdx.physics.bullet.dynamics.btDiscreteDynamicsWorld;
import com.badlogic.gdx.physics.bullet.dynamics.btSequentialImpulseConstraintSolver;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

import net.mgsx.gltf.scene3d.attributes.PBRCubemapAttribute;
import net.mgsx.gltf.scene3d.attributes.PBRTextureAttribute;
import net.mgsx.gltf.scene3d.lights.DirectionalLightEx;
import net.mgsx.gltf.scene3d.scene.Scene;
import net.mgsx.gltf.scene3d.scene.SceneAsset;
import net.mgsx.gltf.scene3d.scene.SceneManager;
import net.mgsx.gltf.scene3d.scene.SceneRenderableSorter;
import net.mgsx.gltf.scene3d.scene.SceneSkybox;
import net.mgsx.gltf.scene3d.shaders.PBRShaderConfig;
import net.mgsx.gltf.scene3d.shaders.PBRShaderProvider;
import net.mgsx.gltf.scene3d.utils.IBLBuilder;

public class GameWorld implements Disposable {
    static {
        // Bullet's natives must be initialised before any bt object exists, including the
        // rayCallback field.
        Bullet.init();
    }

    /**
     * Graphics level 0 selects fast sRGB conversion and wraps the provider in a PbrShaderProvider;
     * the depth shader gets the same 64-bone limit.
     */
    public static SceneManager createSceneManager() {
        ShaderProvider shaderProvider = createShaderProvider(PlayerProfile.graphics == 0);
        ShaderProvider sceneShaderProvider = PlayerProfile.graphics == 0
                ? new PbrShader.PbrShaderProvider(shaderProvider, 64) : shaderProvider;
        return new SceneManager(sceneShaderProvider, PBRShaderProvider.createDefaultDepth(64));
    }

    /**
     * Replaces the default PBR fragment shader with the rim-lighting source; numBones 64 matches
     * the depth provider.
     */
    public static RimLighting.RimShaderProvider createShaderProvider(boolean fastSrgb) {
        PBRShaderConfig config = PBRShaderProvider.createDefaultConfig();
        config.numBones = 64;
        if (fastSrgb)
            config.manualSRGB = PBRShaderConfig.SRGB.FAST;
        config.fragmentShader = RimLighting.buildRimShaderSource();
        return new RimLighting.RimShaderProvider(config);
    }

    private final Camera camera;
    private final Array<Disposable> disposables = new Array<>();
    /**
     * Reused for every ray: rayCast replaces its endpoints each time, and it keeps the last result
     * for the hit accessors.
     */
    private final ClosestRayResultCallback rayCallback = new ClosestRayResultCallback(Vector3.Zero, Vector3.Z);
    public final MapData levelDef;
    public final SceneManager sceneManager;
    private SkyDome skybox;
    private final WaterRenderer waterRenderer;
    private final LightmapRenderer lightmapRenderer;
    public final btDiscreteDynamicsWorld world;
    public final btCollisionObject groundObject;
    /**
     * Union of the visual model boxes; levelBounds comes from the collision mesh instead.
     */
    public final BoundingBox bounds = new BoundingBox();
    public final float[] groundPlanes;
    public final BoundingBox levelBounds = new BoundingBox();

    /**
     * Simulated time still owed, always below one physics step after update.
     */
    private float accumulator;
    /**
     * Filter mask for general raycasts: 2 is the level collision group, and it becomes 128 once
     * shot meshes exist.
     */
    private short collisionMask = 2;

    public GameWorld(MapData level, Camera camera) {
        this.levelDef = level;
        this.camera = camera;
        sceneManager = createSceneManager();
        // Swaps in a CullingModelBatch but keeps the shader provider of the batch it replaces.
        sceneManager.setBatch(new CullingModelBatch(sceneManager.getBatch().getShaderProvider(),
                new SceneRenderableSorter()));
        sceneManager.setCamera(camera);

        var directionalLightEx = new DirectionalLightEx();
        // sunPosition is negated to give the light's travel direction; a missing or zero value
        // uses a fixed direction, mostly downward.
        if (level.sunPosition == null || level.sunPosition.isZero())
            directionalLightEx.direction.set(-0.4f, -1f, -0.3f).nor();
        else
            directionalLightEx.direction.set(level.sunPosition).scl(-1).nor();
        directionalLightEx.color.set(Color.WHITE);
        directionalLightEx.intensity = 2.2f;
        sceneManager.environment.add(directionalLightEx);

        var ibl = IBLBuilder.createOutdoor(directionalLightEx);
        // Lower quality halves the environment map (256 vs 512), uses a 32 irradiance map (also on
        // mobile, otherwise 128) and passes 6 rather than 8 to the radiance map.
        var environmentCubemap = ibl.buildEnvMap(PlayerProfile.graphics == 0 ? 256 : 512);
        var diffuseCubemap = ibl.buildIrradianceMap(
                PlayerProfile.graphics == 0 || MainGame.isMobile() ? 32 : 128);
        var specularCubemap = ibl.buildRadianceMap(PlayerProfile.graphics == 0 ? 6 : 8);
        // Only the builder is freed here; its cubemaps are kept in disposables.
        ibl.dispose();

        var brdfLUT = new Texture(Gdx.files.classpath("net/mgsx/gltf/shaders/brdfLUT.png"));

        sceneManager.setAmbientLight(1f);
        sceneManager.environment.set(new PBRTextureAttribute(PBRTextureAttribute.BRDFLUTTexture, brdfLUT));
        sceneManager.environment.set(PBRCubemapAttribute.createSpecularEnv(specularCubemap));
        sceneManager.environment.set(PBRCubemapAttribute.createDiffuseEnv(diffuseCubemap));
        disposables.addAll(environmentCubemap, diffuseCubemap, specularCubemap, brdfLUT);

        // A sky texture gives a SkyDome drawn in render; otherwise the environment cubemap becomes
        // the scene skybox.
        skybox = level.skyTexture == null ? null : SkyDome.load(AssetPaths.getHandle(level.skyTexture));
        if (skybox != null)
            disposables.add(skybox);
        else {
            SceneSkybox sceneSkybox = new SceneSkybox(environmentCubemap);
            sceneManager.setSkyBox(sceneSkybox);
            disposables.add(sceneSkybox);
        }

        // Starting from an infinite-inverse box makes the first ext take that box exactly.
        bounds.inf();
        waterRenderer = new WaterRenderer(directionalLightEx.direction);
        disposables.add(waterRenderer);
        lightmapRenderer = new LightmapRenderer();
        disposables.add(lightmapRenderer);
        for (String modelPath : levelDef.meshes) {
            String material = levelDef.materials.get(modelPath);
            // Water models go only to the water renderer and do not extend bounds.
            if (WaterRenderer.isWaterMaterial(material)) {
                waterRenderer.addModel(getSceneAsset(modelPath).scene.model, material);
                continue;
            }
            String lightmapPath = LightmapRenderer.getLightmapPath(material);
            // addLightmap is tried first; if it is skipped or declines, the alpha-test path is
            // tried. Models taken by either are drawn by the lightmap renderer and only extend
            // bounds; anything else becomes a regular Scene.
            if ((lightmapPath != null
                 && lightmapRenderer.addLightmap(getSceneAsset(modelPath).scene.model, lightmapPath))
                || (LightmapRenderer.hasAlphaTest(material)
                    && lightmapRenderer.addAlphaModel(getSceneAsset(modelPath).scene.model,
                    Gdx.files.internal(modelPath))))
                bounds.ext(new ModelInstance(getSceneAsset(modelPath).scene.model)
                        .calculateBoundingBox(new BoundingBox()));
            else {
                Scene scene = new Scene(getSceneAsset(modelPath).scene);
                sceneManager.addScene(scene);

                BoundingBox bbox = new BoundingBox();
                scene.modelInstance.calculateBoundingBox(bbox);
                bounds.ext(bbox);
            }
        }

        var collisionConfig = new btDefaultCollisionConfiguration();
        var dispatcher = new btCollisionDispatcher(collisionConfig);
        var broadphase = new btDbvtBroadphase();
        var constraintSolver = new btSequentialImpulseConstraintSolver();
        var ghostPairCallback = new btGhostPairCallback();
        broadphase.getOverlappingPairCache().setInternalGhostPairCallback(ghostPairCallback);
        world = new btDiscreteDynamicsWorld(dispatcher, broadphase, constraintSolver, collisionConfig);
        // 19.62 is twice 9.81.
        world.setGravity(new Vector3(0, -19.62f, 0));
        disposables.addAll(world, constraintSolver, broadphase, dispatcher, collisionConfig, ghostPairCallback,
                rayCallback);

        // Without a dedicated collision mesh, the first visual mesh is used.
        String collisionMeshPath = level.collisionMesh != null ? level.collisionMesh : level.meshes.first();
        var collisionMesh = new CollisionMesh(getSceneAsset(collisionMeshPath).scene.model,
                CollisionMesh.loadCollisionVertices(level),
                collisionMeshPath);
        levelBounds.set(collisionMesh.bounds);

        groundObject = new btCollisionObject();
        groundPlanes = collisionMesh.planes.toArray();
        groundObject.setCollisionShape(collisionMesh.shape);
        groundObject.setCollisionFlags(
                groundObject.getCollisionFlags() | btCollisionObject.CollisionFlags.CF_STATIC_OBJECT);
        groundObject.setRollingFriction(1f);
        // Group 2 with mask -3, which is all bits except 2, so the ground does not collide with
        // other group-2 objects.
        world.addCollisionObject(groundObject, 2, -3);
        disposables.addAll(groundObject, collisionMesh);

        if (collisionMesh.filteredShape != null) {
            var filteredObject = new btCollisionObject();
            filteredObject.setCollisionShape(collisionMesh.filteredShape);
            filteredObject.setCollisionFlags(
                    filteredObject.getCollisionFlags() | btCollisionObject.CollisionFlags.CF_STATIC_OBJECT);
            // Barrier shape in group 64, colliding only with group 32.
            world.addCollisionObject(filteredObject, 64, 32);
            // Inserted before collisionMesh, the last element, so this object is disposed before
            // it, just as groundObject is.
            disposables.insert(disposables.size - 1, filteredObject);
        }
        int bulletTriangles = buildCollisionMeshes();
        Gdx.app.log("GameWorld", level.name + ": " + level.meshes.size + " modelos, colisao "
                                 + collisionMeshPath + " (" + collisionMesh.triangleCount
                                 + " triangulos, " + collisionMesh.filteredCount
                                 / 2 + " barreiras, "
                                 + collisionMesh.rampTriangleCount / 2 + " pontes), tiros "
                                 + level.collisionData.size + " modelos (" + bulletTriangles
                                 + " triangulos)");
    }

    /**
     * Each collisionData entry maps a model path to an id, stored as the object's user value and
     * returned by getHitId; returns the total triangle count.
     */
    private int buildCollisionMeshes() {
        int triangles = 0;
        for (var entry : levelDef.collisionData) {
            float[] vertexData = GlbModel.load(Gdx.files.internal(entry.key)).toTriangleVertices();
            if (vertexData.length == 0)
                continue;

            var triangleMesh = new btTriangleMesh(true, false);
            var v1 = new Vector3();
            var v2 = new Vector3();
            var v3 = new Vector3();
            int i = 0;
            // Nine floats per triangle; the condition drops a trailing partial triangle, so 20
            // floats give 2 triangles with 2 floats left over.
            while (i + 8 < vertexData.length) {
                triangleMesh.addTriangle(v1.set(vertexData[i], vertexData[i + 1], vertexData[i + 2]),
                        v2.set(vertexData[i + 3], vertexData[i + 4], vertexData[i + 5]),
                        v3.set(vertexData[i + 6], vertexData[i + 7], vertexData[i + 8]), false);
                i += 9;
            }
            var shape = new btBvhTriangleMeshShape(triangleMesh, true);
            var collisionObject = new btCollisionObject();
            collisionObject.setCollisionShape(shape);
            collisionObject.setCollisionFlags(
                    collisionObject.getCollisionFlags() | btCollisionObject.CollisionFlags.CF_STATIC_OBJECT);
            collisionObject.setUserValue(entry.value);
            // Shot meshes use group 128 and mask 128, isolated from the level collision.
            world.addCollisionObject(collisionObject, 128, 128);
            // The object, shape and mesh are all kept alive until dispose.
            disposables.addAll(collisionObject, shape, triangleMesh);
            triangles += vertexData.length / 9;
        }
        // once shot meshes exist, general raycasts test against them instead of the level collision
        if (triangles > 0) collisionMask = 128;
        return triangles;
    }

    /**
     * Returns the hit distance as fraction times maxDist, which is a distance only if direction
     * has unit length; out gets the hit point, or the ray end on a miss.
     */
    private float rayCast(Vector3 from, Vector3 direction, float maxDist, Vector3 out, short mask) {
        Vector3 to = new Vector3(direction).scl(maxDist).add(from);
        // The callback is reused, so the previous ray's hit object and closest fraction must be
        // cleared, or they would leak into this result.
        rayCallback.setCollisionObject(null);
        rayCallback.setClosestHitFraction(1);
        rayCallback.setRayFromWorld(from);
        rayCallback.setRayToWorld(to);
        // 129 is groups 1 and 128 together.
        rayCallback.setCollisionFilterGroup(129);
        rayCallback.setCollisionFilterMask(mask);
        world.rayTest(from, to, rayCallback);
        if (!rayCallback.hasHit()) {
            if (out != null) out.set(to);
            return maxDist;
        }
        if (out != null) rayCallback.getHitPointWorld(out);
        // Example: maxDist 40 and hit fraction 0.25 return 10.
        return rayCallback.getClosestHitFraction() * maxDist;
    }

    /**
     * Reads the last ray only: 0 for a miss or a ground hit, otherwise the hit object's user
     * value.
     */
    public int getHitId() {
        btCollisionObject hit = rayCallback.hasHit() ? rayCallback.getCollisionObject() : null;
        return hit != null && hit != groundObject ? hit.getUserValue() : 0;
    }

    /**
     * Normal of the last ray's hit, meaningful only when hasHit is true.
     */
    public Vector3 getHitNormal(Vector3 out) {
        rayCallback.getHitNormalWorld(out);
        return out.nor();
    }

    public boolean hasHit() {
        return rayCallback.hasHit();
    }

    /**
     * Frees the scene manager first, then disposables in insertion order.
     */
    @Override
    public void dispose() {
        sceneManager.dispose();
        for (int i = 0; i < disposables.size; i++)
            disposables.get(i).dispose();
    }

    /**
     * Missing models are reported through GdxErrors.fail; null comes back only if that call
     * returns.
     */
    public SceneAsset getSceneAsset(String path) {
        SceneAsset asset = SceneCache.loadScene(path);
        if (asset != null) return asset;
        GdxErrors.fail("modelo nao encontrado: ", path);
        return null;
    }

    /**
     * Leftover fraction of a 1/120 s step, e.g. 0.00333 s left gives 0.4.
     */
    public float getInterpolation() {
        return accumulator / 0.008333334f;
    }

    public float raycast(Vector3 from, Vector3 direction, float maxDist, Vector3 out) {
        return rayCast(from, direction, maxDist, out, collisionMask);
    }

    /**
     * Always tests level collision group 2, even after shot meshes change collisionMask.
     */
    public float raycastStatic(Vector3 from, Vector3 direction, float maxDist, Vector3 out) {
        return rayCast(from, direction, maxDist, out, (short) 2);
    }

    public void render() {
        if (skybox != null) skybox.render(camera);
        lightmapRenderer.render(camera);
        sceneManager.render();
        waterRenderer.render(camera);
    }

    public void update(float dt, Runnable preStepHook) {
        // Frame time is clamped to 1/24 s, so at most 5 fixed 1/120 s steps run per call; a dt of
        // 0.02 runs 2 steps and leaves about 0.00333.
        accumulator += Math.min(dt, 0.041666668f);
        while (accumulator >= 0.008333334f) {
            // Runs once before every physics step, so it may run several times or not at all in
            // one update.
            if (preStepHook != null) preStepHook.run();
            // maxSubSteps 0 makes Bullet advance exactly the given step without its own
            // substepping.
            world.stepSimulation(0.008333334f, 0, 0.008333334f);
            accumulator -= 0.008333334f;
        }
        // Scene animation and water use the full, unclamped dt.
        sceneManager.update(dt);
        waterRenderer.advance(dt);
    }

    public void resize(int width, int height) {
        sceneManager.updateViewport(width, height);
    }
}
