package unnamed;

import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.RenderableProvider;
import com.badlogic.gdx.graphics.g3d.model.MeshPart;
import com.badlogic.gdx.graphics.g3d.utils.RenderableSorter;
import com.badlogic.gdx.graphics.g3d.utils.ShaderProvider;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.LongMap;
import com.badlogic.gdx.utils.ObjectMap;

import net.mgsx.gltf.scene3d.scene.Scene;

/** ModelBatch que, para as cenas (Scene) com camera, descarta da renderizacao as partes cuja esfera delimitadora
 *  ficou fora do frustum da camera. Outros providers passam direto. */
public class CullingModelBatch extends ModelBatch {
    /**
     * This vector is shared by every visibility test, so its contents are only valid until the
     * next call.
     */
    private final Vector3 tmpCenter = new Vector3();
    // Mesh -> (offset/size da parte -> esfera {x,y,z,radius} no espaco local), calculada sob demanda pelo part.update().
    private final ObjectMap<Mesh, LongMap<float[]>> boundsCache = new ObjectMap<Mesh, LongMap<float[]>>();

    public CullingModelBatch(ShaderProvider shaderProvider, RenderableSorter sorter) {
        super(shaderProvider, sorter);
    }

    private boolean isVisible(Renderable renderable) {
        Matrix4 transform = renderable.worldTransform;
        if (renderable.bones != null) {
            // Com ossos os vertices se deformam: testa uma esfera larga em torno da origem do transform,
            // uma unidade acima.
            transform.getTranslation(tmpCenter).y += 1f;
            return camera.frustum.sphereInFrustum(tmpCenter, 4f);
        }
        MeshPart part = renderable.meshPart;
        Mesh mesh = part.mesh;
        if (mesh == null) return true; // sem mesh: desenha sempre
        float[] sphere = boundingSphere(part);
        // Escala maxima do transform, para inflar o raio da esfera.
        float scale = Math.max(transform.getScaleX(), Math.max(transform.getScaleY(), transform.getScaleZ()));
        tmpCenter.set(sphere[0], sphere[1], sphere[2]).mul(transform);
        return camera.frustum.sphereInFrustum(tmpCenter, sphere[3] * scale);
    }

    private float[] boundingSphere(MeshPart part) {
        LongMap<float[]> forMesh = boundsCache.get(part.mesh);
        if (forMesh == null) { forMesh = new LongMap<float[]>(); boundsCache.put(part.mesh, forMesh); }
        // The offset goes in the high 32 bits and the size in the low 32 bits. Parts with the same
        // mesh and range share one sphere.
        long key = ((long) part.offset << 32) | part.size;
        float[] sphere = forMesh.get(key);
        if (sphere == null) {
            // Calcula center/radius se ainda nao foram e guarda uma copia por mesh/offset/size.
            if (part.radius < 0f) part.update();
            // The values are copied, so later changes to part.center do not alter the cached
            // sphere.
            sphere = new float[]{ part.center.x, part.center.y, part.center.z, part.radius };
            forMesh.put(key, sphere);
        }
        return sphere;
    }

    @Override public void render(RenderableProvider renderableProvider, Environment environment) {
        Array<Renderable> out = renderables;
        // renderables may already hold items from earlier providers, so only those added from
        // index first are processed.
        int first = out.size;
        renderableProvider.getRenderables(out, renderablesPool);
        // Culling only applies to Scene providers when a camera is set. Everything else is kept.
        boolean cull = camera != null && renderableProvider instanceof Scene;
        for (int i = first; i < out.size; ) {
            Renderable r = out.get(i);
            // removeIndex shifts the next item into i, so i is not advanced.
            if (cull && !isVisible(r)) { out.removeIndex(i); continue; }
            r.environment = environment;
            r.shader = shaderProvider.getShader(r);
            i++;
        }
    }
}
