/*
 * Launches projectiles as Bullet sphere bodies, each optionally shown with a glTF scene, and draws
 * a fading textured ribbon behind those spawned with recording on. spawn builds the body, adds it
 * to the owner's physics world and, when a model exists, to its scene manager. update runs once
 * per frame: it copies each body's transform to its model, reports bounces and expiry through a
 * TrailListener, records and prunes ribbon points, and removes finished trails. render then turns
 * the recorded points into camera-facing quads with additive blending. removeTrail and dispose
 * release the native body, construction info and shape of each trail they drop.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.physics.bullet.collision.btSphereShape;
import com.badlogic.gdx.physics.bullet.dynamics.btRigidBody;
import com.badlogic.gdx.physics.bullet.dynamics.btRigidBody.btRigidBodyConstructionInfo;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.FloatArray;

import net.mgsx.gltf.scene3d.scene.Scene;

public class GrenadeTrailRenderer implements Disposable
{
	public static interface TrailListener
	{
		void onExpired (Trail trail, Vector3 position);

		void onBounce (Trail trail, Vector3 position);
	}

	/**
	 * Alpha falls linearly from 1 when a point was just recorded to 0 once it is
	 * TRAIL_FADE_SECONDS old; e.g. age 0.5 and point time 0.325 give 1 - 0.175 / 0.35 = 0.5.
	 */
	private static float fadeAt (Trail trail, int pointIndex)
	{
		return Math.max(0, 1 - (trail.getAge() - trail.pointTimes.get(pointIndex)) / TRAIL_FADE_SECONDS);
	}

	/**
	 * Minimum seconds between two onBounce callbacks for the same trail.
	 */
	private static final float BOUNCE_INTERVAL = .15f;
	/**
	 * Ribbon points older than this are pruned in update, which is also the age at which fadeAt
	 * reaches zero.
	 */
	private static final float TRAIL_FADE_SECONDS = 0.35f;

	private final GameWorld owner;
	private final String modelPath;
	private Texture trailTexture;
	private final Array<Trail> trails;
	private final Matrix4 tmpTransform = new Matrix4();
	private final Vector3 tmpPosition = new Vector3();
	private final Vector3 tmpVelocity = new Vector3();
	/**
	 * Shared by every trail; -1 means not measured yet. The first spawn with a model sets it from
	 * that model's bounds, and otherwise it falls back to 0.04.
	 */
	private float bodyRadius = -1f;
	/**
	 * Up to 12000 vertices with colors and one texture-coordinate set; at six vertices per
	 * segment, one frame can draw at most 2000 segments.
	 */
	private final com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer20 trailRenderer = new com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer20(12000, false, true, 1);
	private final Vector3 tmpSide = new Vector3();
	private final Vector3 tmpSegment = new Vector3();
	private final Vector3 tmpToCamera = new Vector3();
	private final Vector3 tmpTail = new Vector3();

	public GrenadeTrailRenderer (GameWorld owner, String modelPath)
	{
		this.trails = new Array<>();
		this.owner = owner;
		this.modelPath = modelPath;
	}

	/**
	 * Returns tmpTail, which the next call overwrites. render uses it so the newest segment ends
	 * at the live body rather than at the last recorded point.
	 */
	private Vector3 tailPosition (Trail trail)
	{
		trail.body.getWorldTransform(tmpTransform);

		return tmpTransform.getTranslation(tmpTail);
	}

	/**
	 * The body leaves the physics world before it is disposed, then its construction info and
	 * shape are disposed after the body that was built from them.
	 */
	private void removeTrail (int index)
	{
		Trail trail = trails.removeIndex(index);

		if (trail.scene != null) owner.sceneManager.removeScene(trail.scene);

		owner.world.removeRigidBody(trail.body);
		trail.body.dispose();
		trail.bodyInfo.dispose();
		trail.shape.dispose();
	}

	/**
	 * Also leaves the body position in tmpPosition, which update reads for the bounce, recording
	 * and expiry steps that follow.
	 */
	private void updateModelTransform (Trail trail)
	{
		trail.body.getWorldTransform(tmpTransform);
		tmpTransform.getTranslation(tmpPosition);

		if (trail.scene != null)
		{
			trail.scene.modelInstance.transform.set(tmpTransform);
		}
	}

	private void addVertex (float x, float y, float z, float u, float v, float alpha)
	{
		trailRenderer.color(1, 1, 1, alpha);
		trailRenderer.texCoord(u, v);
		trailRenderer.vertex(x, y, z);
	}

	/**
	 * Only a non-recording trail can match, and only the first match is removed. Its final
	 * position is written to outPosition before removal, and false means no trail matched, with
	 * outPosition left untouched.
	 */
	public boolean removeTrailById (int trailId, Vector3 outPosition)
	{
		for (int i = 0 ; i < trails.size ; i++)
		{
			Trail trail = trails.get(i);

			if (trail.trailId == trailId && !trail.recording)
			{
				trail.body.getWorldTransform(tmpTransform);
				tmpTransform.getTranslation(outPosition);
				removeTrail(i);
				return true;
			}
		}

		return false;
	}

	@Override
	public void dispose ()
	{
		// Removing from the end keeps the remaining indices valid while the array shrinks.
		while (trails.size > 0)
			removeTrail(trails.size - 1);

		trailRenderer.dispose();

		if (trailTexture != null) trailTexture.dispose();
	}

	public void render (Camera camera)
	{
		// A ribbon needs at least two points, so a frame where no trail has two skips all GL state
		// changes.
		boolean hasTrails = false;

		for (Trail trail : trails)
		{
			if (trail.points.size >= 2) hasTrails = true;
		}

		if (!hasTrails) return;

		// Loaded lazily on the first frame that has something to draw. If the file is missing the
		// method returns and tries again on the next frame.
		if (trailTexture == null)
		{
			FileHandle file = Gdx.files.internal("gwm/Textures/Billboard/GrenadeTrail.png");

			if (!file.exists()) return;

			trailTexture = new Texture(file);
			trailTexture.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		}

		// Depth test stays on so world geometry hides the ribbon, but depth writes are off so
		// overlapping additive ribbons do not cut each other out.
		Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
		Gdx.gl.glDepthMask(false);
		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
		trailTexture.bind(0);

		trailRenderer.begin(camera.combined, GL20.GL_TRIANGLES);
		trailRenderer.getShader().setUniformi("u_sampler0", 0);

		for (Trail trail : trails)
		{
			Array<Vector3> points = trail.points;

			// Stops once six more vertices would overflow the renderer's buffer; segments past
			// that point are not drawn this frame.
			for (int p = 1 ; p < points.size && trailRenderer.getNumVertices() + 6 <= trailRenderer.getMaxVertices() ; p++)
			{
				Vector3 start = points.get(p - 1);
				Vector3 end = points.get(p);

				if (p == points.size - 1) end = tailPosition(trail);

				tmpSegment.set(end).sub(start);

				// A zero-length segment would give a zero cross product and no usable side
				// direction, so it is skipped.
				if (tmpSegment.isZero(MathUtils.FLOAT_ROUNDING_ERROR)) continue;

				// Ribbon segment widened sideways so it faces the camera, drawn as two triangles
				tmpToCamera.set(camera.position).sub(start);
				// The side vector is perpendicular to both the segment and the line to the camera,
				// so the ribbon faces the viewer; 0.05 is half its width.
				tmpSide.set(tmpSegment).crs(tmpToCamera).nor().scl(.05f);
				int pointCount = points.size;
				// V runs along the points by index; with 4 points the three segments span 0–0.25,
				// 0.25–0.5 and 0.5–0.75.
				float startV = (p - 1) / (float)pointCount;
				float endV = p / (float)pointCount;
				float startAlpha = fadeAt(trail, p - 1);
				// The segment ending at the live body is always fully opaque at that end.
				float endAlpha = p == points.size - 1 ? 1 : fadeAt(trail, p);

				addVertex(start.x - tmpSide.x, start.y - tmpSide.y, start.z - tmpSide.z, 0f, startV, startAlpha);
				addVertex(start.x + tmpSide.x, start.y + tmpSide.y, start.z + tmpSide.z, 1f, startV, startAlpha);
				addVertex(end.x + tmpSide.x, end.y + tmpSide.y, end.z + tmpSide.z, 1f, endV, endAlpha);

				addVertex(start.x - tmpSide.x, start.y - tmpSide.y, start.z - tmpSide.z, 0f, startV, startAlpha);
				addVertex(end.x + tmpSide.x, end.y + tmpSide.y, end.z + tmpSide.z, 1f, endV, endAlpha);
				addVertex(end.x - tmpSide.x, end.y - tmpSide.y, end.z - tmpSide.z, 0f, endV, endAlpha);
			}
		}

		// Restores depth writes and standard alpha blending; blending itself stays enabled.
		trailRenderer.end();
		Gdx.gl.glDepthMask(true);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
	}

	public Trail spawn (int trailId, boolean recording, Vector3 startPos, Vector3 velocity)
	{
		Trail trail = new Trail(trailId, recording);

		// A visual scene is created only when a path is set and the file exists; the physics body
		// is built either way.
		if (modelPath != null && Gdx.files.internal(modelPath).exists())
		{
			trail.scene = new Scene(owner.getSceneAsset(modelPath).scene);

			if (bodyRadius < 0f)
			{
				BoundingBox bounds = new BoundingBox();
				trail.scene.modelInstance.calculateBoundingBox(bounds);
				// Radius is half the largest bounds dimension, at least 0.02; bounds of 0.1 × 0.06
				// × 0.06 give 0.05.
				bodyRadius = Math.max(.02f, Math.max(bounds.getWidth(), Math.max(bounds.getHeight(), bounds.getDepth())) * .5f);
			}

			owner.sceneManager.addScene(trail.scene);
		}

		if (bodyRadius < 0f) bodyRadius = .04f;

		trail.shape = new btSphereShape(bodyRadius);
		Vector3 inertia = new Vector3();
		// Mass is 5; the inertia comes from the sphere shape.
		trail.shape.calculateLocalInertia(5f, inertia);
		trail.bodyInfo = new btRigidBodyConstructionInfo(5f, null, trail.shape, inertia);
		trail.body = new btRigidBody(trail.bodyInfo);
		trail.body.setWorldTransform(tmpTransform.setToTranslation(startPos));
		trail.body.setFriction(.6f);
		trail.body.setRollingFriction(.3f);
		trail.body.setRestitution(.3f);
		trail.body.setDamping(.05f, .5f);
		trail.body.setCcdMotionThreshold(bodyRadius * .5f);
		trail.body.setCcdSweptSphereRadius(bodyRadius * .8f);
		// Launch speed is always 20 along the given direction, whatever its length; the spin is
		// about the horizontal axis velocity × Y.
		trail.body.setLinearVelocity(tmpVelocity.set(velocity).nor().scl(20f));
		trail.body.setAngularVelocity(tmpVelocity.set(velocity).crs(Vector3.Y).nor().scl(-8f));
		// Bullet collision filter group 128 and mask 2.
		owner.world.addRigidBody(trail.body, 128, 2);
		// Seeds lastVelocity with the launch velocity so the first update compares against it
		// instead of against zero.
		trail.lastVelocity.set(velocity).nor().scl(20f);

		if (recording)
		{
			// A recording trail starts its ribbon at the spawn point with time 0.
			trail.points.add(new Vector3(startPos));
			trail.pointTimes.add(0f);
		}

		trails.add(trail);
		updateModelTransform(trail);

		return trail;
	}

	public void update (float delta, TrailListener listener)
	{
		// Iterates backwards because removeTrail shifts later elements down.
		for (int i = trails.size - 1 ; i >= 0 ; i--)
		{
			Trail trail = trails.get(i);
			updateModelTransform(trail);
			trail.timer -= delta;
			tmpVelocity.set(trail.body.getLinearVelocity());

			// A bounce is a velocity change over 5/6 while the previous speed was also over 5/6,
			// allowed once the cooldown timer has run out.
			if (trail.timer <= 0f && trail.lastVelocity.dst(tmpVelocity) > 5f / 6f && trail.lastVelocity.len() > 5f / 6f)
			{
				trail.timer = BOUNCE_INTERVAL;
				listener.onBounce(trail, tmpPosition);
			}

			// The first time a downward speed below -0.5 rises by more than 0.5 in one frame, the
			// trail counts as settled and gets heavy damping so it stops rolling.
			if (!trail.settled && trail.lastVelocity.y < -.5f && tmpVelocity.y - trail.lastVelocity.y > .5f)
			{
				trail.settled = true;
				trail.body.setDamping(.75f, .9f);
			}

			trail.lastVelocity.set(tmpVelocity);

			if (trail.recording)
			{
				// A new point is added only after moving at least 0.05, which keeps slow or
				// resting trails from piling up points.
				if (trail.points.size == 0 || trail.points.peek().dst(tmpPosition) >= .05f)
				{
					trail.points.add(new Vector3(tmpPosition));
					trail.pointTimes.add(trail.getAge());
				}

				// At least one point is always kept so the ribbon can still reach the body.
				while (trail.points.size > 1 && trail.getAge() - trail.pointTimes.first() > TRAIL_FADE_SECONDS)
				{
					trail.points.removeIndex(0);
					trail.pointTimes.removeIndex(0);
				}
			}

			trail.lifetime -= delta;

			// Recording trails end at age 2 with onExpired; non-recording ones are dropped
			// silently once lifetime drops below -3, at age 5.
			if (trail.recording && trail.lifetime <= 0f)
			{
				listener.onExpired(trail, new Vector3(tmpPosition));
				removeTrail(i);
			}
			else if (!trail.recording && trail.lifetime < -3f)
			{
				removeTrail(i);
			}
		}
	}

	public static class Trail
	{
		Scene scene;
		btRigidBody body;
		btRigidBodyConstructionInfo bodyInfo;
		btSphereShape shape;
		/**
		 * Bounce cooldown in seconds, counted down in update.
		 */
		float timer;
		boolean settled;
		/**
		 * Counts down from 2; getAge derives the elapsed time from it.
		 */
		float lifetime = 2f;
		final Vector3 lastVelocity = new Vector3();
		final Array<Vector3> points = new Array<>();
		final FloatArray pointTimes = new FloatArray();
		public final int trailId;
		public final boolean recording;

		Trail (int trailId, boolean recording)
		{
			this.trailId = trailId;
			this.recording = recording;
		}

		// Seconds elapsed since spawn
		float getAge ()
		{
			return 2f - lifetime;
		}
	}
}
