/*
 * Tracks weapons lying on the ground, keyed by drop id. spawn replaces any drop with the same id,
 * finds the ground height with a downward static raycast and, when the weapon's model file exists,
 * builds a Scene for it and adds it to the world's scene manager. remove and dispose take those
 * scenes back out. A drop without a model is still tracked, so nearest can return it.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.IntMap;
import com.bravobex.game.net.Network;

import net.mgsx.gltf.scene3d.scene.Scene;

/* armas caidas no chao: cada drop vira um Scene com o modelo da propria arma,
   pousado no chao via raycast estatico */
public class WeaponDrops implements Disposable {

    private final GameWorld world;
    public final IntMap<Drop> drops = new IntMap<>();

    /**
     * weapon may be null; spawn then keeps the drop without a scene.
     */
    public static class Drop {
        public final Vector3 position = new Vector3();

        public final Weapon weapon;
        public final Network.WeaponDrop source;

        Scene scene;

        Drop(Network.WeaponDrop source) {
            this.source = source;
            this.weapon = Weapon.getById(source.weapon);
        }
    }

    public WeaponDrops(GameWorld world) {
        this.world = world;
    }

    public void spawn(Network.WeaponDrop drop) {
        // Removing first keeps a re-sent drop from leaving its old scene in the scene manager.
        remove(drop.id);

        Drop result = new Drop(drop);

        /* pousa no chao via raycast estatico */
        Vector3 origin = new Vector3(drop.x, drop.y + 1f, drop.z);
        Vector3 down = new Vector3(0, -1, 0);
        float hitDistance = world.raycastStatic(origin, down, 11f, null);
        float y = hitDistance < 11f ? origin.y - hitDistance : drop.y;

        result.position.set(drop.x, y + 0.01f, drop.z);

        if (result.weapon != null && result.weapon.model != null) {
            FileHandle model = Gdx.files.internal(result.weapon.model);
            if (model.exists()) {
                result.scene = new Scene(world.getSceneAsset(result.weapon.model).scene);

                Matrix4 transform = result.scene.modelInstance.transform;
                transform.setToTranslation(result.position);
                // Yaw about Y comes before the 90-degree turn about X, so in model space the
                // weapon is laid on its side first and then turned to face the yaw.
                transform.rotate(Vector3.Y, drop.yaw);
                transform.rotate(Vector3.X, 90);

                BoundingBox box = new BoundingBox();
                // The model-space box is moved into world space, then the scene is shifted so its
                // lowest point sits at position.y. If position.y is 3.01 and box.min.y is 2.9, the
                // shift is +0.11.
                result.scene.modelInstance.calculateBoundingBox(box).mul(transform);
                transform.trn(0, result.position.y - box.min.y, 0);

                world.sceneManager.addScene(result.scene);
            }
        }

        drops.put(drop.id, result);
    }

    /* drop mais proximo dentro do alcance */
    public Drop nearest(Vector3 position, float range) {
        // Starting from range makes the comparison strict, so a drop exactly at the range limit is
        // excluded. With none in range the result is null, and on a tie the first drop iterated
        // wins.
        Drop best = null;
        float bestDistance = range;
        for (Drop drop : drops.values()) {
            float distance = drop.position.dst(position);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = drop;
            }
        }
        return best;
    }

    public void remove(int id) {
        Drop drop = drops.remove(id);
        if (drop != null && drop.scene != null) world.sceneManager.removeScene(drop.scene);
    }

    @Override
    public void dispose() {
        // Scenes are taken out of the shared scene manager before the map is emptied, so none
        // remain in the manager afterwards.
        for (Drop drop : drops.values()) {
            if (drop.scene != null) world.sceneManager.removeScene(drop.scene);
        }
        drops.clear();
    }
}
