/*
 * Draws a small medal sprite above each known medal position that lies within 60 units of the
 * camera. Each sprite bobs up and down and turns about the vertical axis to face the camera.
 * Decals are kept in a pool that is reused from frame to frame, and all of them are drawn in one
 * flush of a camera-grouped decal batch. If the icon atlas or the medal animation is missing,
 * nothing is drawn, but elapsed time still advances.
 */
package unnamed;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.decals.CameraGroupStrategy;
import com.badlogic.gdx.graphics.g3d.decals.Decal;
import com.badlogic.gdx.graphics.g3d.decals.DecalBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.IntMap;

final class MedalRenderer implements Disposable {

	private final Array<Decal> decals = new Array<>();
	private final DecalBatch decalBatch;
	private final CameraGroupStrategy groupStrategy;
	private float elapsed;
	private final TextureRegion medalRegion;
	private final Vector3 tempPosition = new Vector3();

	MedalRenderer(PerspectiveCamera camera, HudRenderer hud) {
		this.groupStrategy = new CameraGroupStrategy(camera);
		this.decalBatch = new DecalBatch(groupStrategy);
		SpriteAtlas iconAtlas = hud.getAsset("InGameIcon");
		SpriteAtlas.SpriteAnimation medalAnim = iconAtlas == null
				? null : iconAtlas.findAnimation("F_DROP_MEDAL");
		this.medalRegion = medalAnim != null ? medalAnim.frames.first().region : null;
	}

	void render(IntMap<Vector3> medalPositions, PerspectiveCamera camera, float delta) {
		elapsed += delta;
		if (medalRegion == null || medalPositions.size == 0) {
			return;
		}
		int count = 0;
		for (IntMap.Entry<Vector3> entry : medalPositions) {
			Vector3 known = entry.value;
			// Compares squared distances, so no square root is taken; anything farther than 3600
			// squared units, which is 60 units, is skipped.
			if (camera.position.dst2(known) > 60f * 60f) {
				continue;
			}
			// Slot count is reused when the pool already has it; otherwise a new decal is created
			// and appended, so the pool only ever grows.
			Decal decal = count < decals.size
					? decals.get(count)
					: Decal.newDecal(0.4f, 0.4f, medalRegion, true);
			if (count >= decals.size) {
				decals.add(decal);
			}
			count++;
			// Adding the entry key offsets the phase, so medals with different keys bob out of
			// step: plus or minus 0.08 around a 0.45 lift.
			float bob = MathUtils.sin(elapsed * 3f + entry.key) * 0.08f;
			decal.setPosition(known.x, known.y + 0.45f + bob, known.z);
			// The look-at target sits at the decal's own height, so the decal only yaws toward the
			// camera and never tilts.
			tempPosition.set(camera.position.x, known.y + 0.45f + bob, camera.position.z);
			decal.lookAt(tempPosition, Vector3.Y);
			decalBatch.add(decal);
		}
		decalBatch.flush();
	}

	@Override
	public void dispose() {
		decalBatch.dispose();
		groupStrategy.dispose();
	}
}
