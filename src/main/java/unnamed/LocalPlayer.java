/*
 * Runs a first-person player: it reads look and movement input, drives a capsule
 * CharacterController, and positions the camera. update turns input into a per-step move vector
 * for the controller. physicsStep advances the controller by a fixed 1/120 s. updateCameraPosition
 * then reads the controller position, rejects invalid or fallen positions, interpolates between
 * the last two physics positions and places the camera with eye height and a stair kick.
 * landDamage tracks airborne peak height each frame, and spawn and setPosition place the player by
 * resetting the controller, anchors and fall tracking together.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.physics.bullet.collision.btCapsuleShape;
import com.badlogic.gdx.utils.Disposable;

public class LocalPlayer implements Disposable
{
	/**
	 * Falls up to 3.5 units are free; beyond that, 15 damage per unit, rounded, so a 5.5 fall
	 * gives 30.
	 */
	public static int fallDamage (float fall)
	{
		if (fall <= 3.5f) return 0;

		return Math.round((fall - 3.5f) * 15f);
	}

	private static boolean isFinite (Vector3 position)
	{
		return Float.isFinite(position.x) && Float.isFinite(position.y) && Float.isFinite(position.z);
	}

	private final GameWorld world;
	public final PerspectiveCamera camera;
	private final btCapsuleShape capsule;
	private final CharacterController controller;
	public int maxArmor;
	public float runSpeed = 5f;
	public float crouchSpeed = 1.5f;
	public float speedMultiplier = 1;
	public float yaw;
	public float pitch;
	public boolean jumpRequested;
	public boolean crouching;
	public boolean alive;
	public boolean dead;
	public boolean moving;
	public float fallDistance;
	public boolean landed;
	private final Vector2 moveDir = new Vector2();
	private final Vector3 moveDirection = new Vector3();
	private float stepTimer;
	public boolean autoWalk;
	public int health = 100;
	public float lookSensitivity = 1;
	public float aimSensitivity = 1;
	/**
	 * Camera offset opposing sudden step heights, clamped to ±0.45 and decayed each frame.
	 */
	private float verticalKick;
	private final Vector3 moveVelocity = new Vector3();
	private final Vector3 position = new Vector3();
	/**
	 * Latest accepted controller position, the capsule center; the fallback when a physics result
	 * is rejected.
	 */
	private final Vector3 eyeAnchor = new Vector3();
	/**
	 * Last finite controller position seen while grounded; the reset target after falling out of
	 * the level.
	 */
	private final Vector3 lastSafePosition = new Vector3();
	/**
	 * Controller position before the latest physics step, the start point for frame interpolation.
	 */
	private final Vector3 lastPhysicsPosition = new Vector3();
	/**
	 * Movement speed factor in 0..1; speedBlendTarget remembers the speed to regain after a
	 * reversal.
	 */
	private float speedBlend;
	private float speedBlendTarget;
	private boolean wasGrounded;
	private float peakHeight;
	private float groundY;
	public double physicsTime;
	private final Vector3 forward = new Vector3();
	public boolean forceCrouch;
	/**
	 * Each run advances physics by exactly 1/120 s.
	 */
	public final Runnable physicsStep = () -> stepPhysics();
	private float eyeHeight = 1.7f;
	public int armor;
	private float moveScale = 1f;

	public LocalPlayer (GameWorld world, PerspectiveCamera camera)
	{
		this.world = world;
		this.camera = camera;
		// Radius 0.35 with a 1.1 cylinder section, about 1.8 tall in total.
		capsule = new btCapsuleShape(0.35f, 1.0999999f);
		controller = new CharacterController(world.world, capsule, 0.45f, 55f);
		controller.setIgnoredObject(world.groundObject, world.groundPlanes);
	}

	// Fixed 120 Hz physics step
	private void stepPhysics ()
	{
		physicsTime += 1 / 120f;
		lastPhysicsPosition.set(controller.position);

		boolean wasGrounded = controller.isGrounded();
		controller.update(1 / 120f);

		if (controller.isGrounded() && isFinite(controller.position)) lastSafePosition.set(controller.position);

		float dy = controller.position.y - lastPhysicsPosition.y;

		// A height change over 0.07 while grounded before and after is a stair step; the kick
		// opposes it, so a 0.2 step up gives -0.2 and the camera eases up instead of snapping.
		if (wasGrounded && controller.isGrounded() && Math.abs(dy) > .07f)
		{
			verticalKick = MathUtils.clamp(verticalKick - dy, -.45f, .45f);
		}
	}

	// Rejects positions far outside the map or too far from the last accepted one
	private boolean isValidPosition (Vector3 position, float delta)
	{
		BoundingBox bounds = world.bounds;

		if (bounds.isValid())
		{
			float margin = 50f;

			if (position.x < bounds.min.x - margin || position.x > bounds.max.x + margin || position.y < bounds.min.y - margin
				|| position.y > bounds.max.y + margin || position.z < bounds.min.z - margin || position.z > bounds.max.z + margin)
			{
				return false;
			}
		}

		// With delta of 0 or less the distance check is skipped; otherwise the position must lie
		// within 5 units of eyeAnchor.
		return delta <= 0
			|| position.dst2(eyeAnchor) < 25f;
	}

	private void resetTo (Vector3 position)
	{
		controller.setPosition(position);
		verticalKick = 0f;
		controller.setMoveDirection(Vector3.Zero);
		lastPhysicsPosition.set(position);
		eyeAnchor.set(position);
		// Feet sit 0.9 below the capsule center, matching the offset in updateCameraPosition.
		groundY = position.y - 0.9f;
		peakHeight = groundY;
		wasGrounded = false;
	}

	/**
	 * Returns the internal vector itself, so a caller that changes it changes the player's
	 * position.
	 */
	public Vector3 getPosition ()
	{
		return position;
	}

	@Override
	public void dispose ()
	{
		controller.dispose();
		capsule.dispose();
	}

	public Vector3 computeForward (Vector3 out)
	{
		// Yaw 0 and pitch 0 face -Z; yaw 90 faces -X; pitch raises Y.
		float yawRad = yaw * MathUtils.degRad;
		float pitchRad = pitch * MathUtils.degRad;

		return out.set(-MathUtils.sin(yawRad) * MathUtils.cos(pitchRad), MathUtils.sin(pitchRad),
			-MathUtils.cos(yawRad) * MathUtils.cos(pitchRad)).nor();
	}

	public void syncCamera ()
	{
		camera.direction.set(computeForward(forward));
		camera.up.set(Vector3.Y);
		camera.update();
	}

	public void spawn (Vector3 spawnPoint, float spawnYaw)
	{
		position.set(spawnPoint);
		eyeAnchor.set(spawnPoint).add(0f, 0.95f, 0f);
		lastSafePosition.set(eyeAnchor);
		controller.setPosition(eyeAnchor);
		lastPhysicsPosition.set(eyeAnchor);
		yaw = spawnYaw;
		pitch = 0f;
		alive = true;
		health = 100;
		crouching = false;
		speedBlendTarget = 0f;
		speedBlend = 0f;
		moveDir.setZero();
		updateCameraPosition(0);
		wasGrounded = false;
		peakHeight = position.y;
		groundY = position.y;
	}

	public void updateCameraPosition (float delta)
	{
		// forward is reused here as scratch for the controller position.
		forward.set(controller.position);

		// A non-finite or implausible result falls back to eyeAnchor, and dropping 15 below the
		// level's lowest point falls back to lastSafePosition; only otherwise is the result
		// accepted.
		if (!isFinite(forward) || !isValidPosition(forward, delta))
		{
			Gdx.app.log("LocalPlayer", "fisica gerou posicao invalida " + forward + ": voltando para " + eyeAnchor);
			resetTo(eyeAnchor);
			forward.set(eyeAnchor);
		}
		else if (forward.y < world.levelBounds.min.y - 15f)
		{
			Gdx.app.log("LocalPlayer", "caiu para fora do mapa em " + forward + ": voltando para " + lastSafePosition);
			resetTo(lastSafePosition);
			forward.set(lastSafePosition);
		}
		else
		{
			eyeAnchor.set(forward);
		}

		// Interpolation runs only on normal frames whose jump from the previous physics position
		// is under 1 unit, so resets and teleports snap.
		if (delta > 0 && lastPhysicsPosition.dst2(forward) < 1f)
		{
			forward.set(lastPhysicsPosition).lerp(eyeAnchor, MathUtils.clamp(world.getInterpolation(), 0f, 1f));
		}

		position.set(forward);
		position.y -= 0.9f;

		float targetEyeHeight = crouching ? 1f : 1.7f;
		// Eases toward the target height at rate 12 per second, about 20% per 60 Hz frame; delta
		// of 0 or less snaps.
		eyeHeight = delta <= 0 ? targetEyeHeight : MathUtils.lerp(eyeHeight, targetEyeHeight, Math.min(1f, 12f * delta));
		// At 60 Hz the kick keeps about 74% per frame; delta of 0 or less clears it.
		verticalKick = delta <= 0 ? 0f : verticalKick * (float)Math.exp(-delta * 18f);
		camera.position.set(position.x, position.y + eyeHeight + verticalKick, position.z);
		camera.direction.set(computeForward(forward));
		camera.up.set(Vector3.Y);
		camera.update();
	}

	public void update (float delta, boolean readInput)
	{
		if (readInput)
		{
			boolean touching = TouchControls.active;
			// Touch look gets a larger base factor than mouse look.
			float sensitivity = PlayerProfile.mouseSensitivity * (touching ? .1f : .03f) * lookSensitivity * aimSensitivity;
			float dx = touching ? TouchControls.consumeLookDeltaX() : MouseDelta.getDeltaX();
			float dy = touching ? TouchControls.consumeLookDeltaY() : MouseDelta.getDeltaY();
			yaw -= dx * sensitivity;
			pitch -= dy * sensitivity * (PlayerProfile.invertMouse ? -1 : 1);
			pitch = MathUtils.clamp(pitch, -88f, 88f);
		}

		float forwardInput;
		float rightInput;

		if (readInput && alive && !dead)
		{
			forwardInput = (Controls.isAnyPressed(Controls.Action.FORWARD) ? 1f : 0f) - (Controls.isAnyPressed(Controls.Action.BACK) ? 1f : 0f);
			rightInput = (Controls.isAnyPressed(Controls.Action.RIGHT) ? 1f : 0f)
				- (Controls.isAnyPressed(Controls.Action.LEFT) ? 1f : 0f);

			rightInput += TouchControls.getAxisX();
			forwardInput += TouchControls.getAxisY();

			// Only vectors longer than 1 are normalized, so a diagonal cannot exceed full speed
			// while a partial touch input stays partial.
			float inputLengthSq = rightInput * rightInput + forwardInput * forwardInput;

			if (inputLengthSq > 1)
			{
				float inputLength = (float)Math.sqrt(inputLengthSq);
				rightInput /= inputLength;
				forwardInput /= inputLength;
			}

			crouching = Controls.isAnyPressed(Controls.Action.CROUCH);

			// Keyboard jumps on the press edge; with touch active, holding works. Both need ground
			// contact and no crouch.
			if ((Controls.isAnyJustPressed(Controls.Action.JUMP)
				|| TouchControls.active && Controls.isAnyPressed(Controls.Action.JUMP))
				&& controller.isOnGround() && !crouching)
			{
				controller.requestJump();
			}
		}
		else
		{
			forwardInput = 0f;
			rightInput = 0f;
		}

		if (forceCrouch && alive) crouching = true;

		if (autoWalk && alive)
		{
			stepTimer += delta;
			// Auto-walk strafes right and left, switching every 0.3 s.
			rightInput = (int)(stepTimer / 0.3f) % 2 == 0 ? 1f : -1f;
		}

		if (jumpRequested && alive)
		{
			if (controller.isOnGround()) controller.requestJump();

			forwardInput = 1f;
		}

		landed = false;
		float inputMagnitude = (float)Math.sqrt(rightInput * rightInput + forwardInput * forwardInput);

		// Keeps the last nonzero input strength so deceleration continues at the same scale after
		// release.
		if (inputMagnitude > 0) moveScale = Math.min(1f, inputMagnitude);

		float currentSpeed = (crouching ? crouchSpeed : runSpeed) * speedMultiplier * moveScale;
		float yawRad = yaw * MathUtils.degRad;
		float sinYaw = MathUtils.sin(yawRad);
		float cosYaw = MathUtils.cos(yawRad);
		moving = rightInput != 0f || forwardInput != 0f;

		// Reversing direction first brakes to a stop, then accelerates back up to the previous speed
		if (moving && speedBlend > 0f && !moveDir.isZero() && moveDir.dot(rightInput, forwardInput) < -.01f)
		{
			speedBlendTarget = Math.max(speedBlendTarget, speedBlend);
			speedBlend = Math.max(0f, speedBlend - delta * 2f * 6f);

			if (speedBlend == 0f) moveDir.set(rightInput, forwardInput).nor();
		}
		else
		{
			if (moving) moveDir.set(rightInput, forwardInput).nor();

			if (moving && speedBlend < speedBlendTarget)
			{
				// Climbs back to the remembered speed at the same rate, then clears the target.
				speedBlend = Math.min(speedBlendTarget, speedBlend + delta * 2f * 6f);

				if (speedBlend >= speedBlendTarget) speedBlendTarget = 0f;
			}
			else
			{
				speedBlendTarget = 0f;
				// Normal acceleration and braking run at 2 per second, so going from standstill to
				// full speed takes 0.5 s.
				speedBlend = MathUtils.clamp(speedBlend + (moving ? delta : -delta) * 2f, 0f, 1f);
			}
		}

		if (!alive)
		{
			speedBlendTarget = 0f;
			speedBlend = 0f;
		}

		// Rotates the local input by yaw into world XZ; forward input at yaw 0 gives -Z, matching
		// computeForward.
		moveVelocity.set(-sinYaw * moveDir.y + cosYaw * moveDir.x, 0f, -cosYaw * moveDir.y - sinYaw * moveDir.x);

		if (!moveVelocity.isZero()) moveDirection.set(moveVelocity).nor();

		// 0.008333334 is 1/120, so this is the distance per physics step; running at full blend
		// moves 5 / 120 ≈ 0.042 per step.
		moveVelocity.set(moveDirection).scl(currentSpeed * speedBlend * 0.008333334f);

		if (moveVelocity.len2() < 1e-08f) moveVelocity.setZero();

		controller.setMoveDirection(moveVelocity);
	}

	/**
	 * Relies on its own wasGrounded from the previous call, so it belongs once per frame after the
	 * position update. Landing returns the drop from the airborne peak, and fallDistance is the
	 * drop from the last ground height.
	 */
	public float landDamage ()
	{
		float damage = 0f;
		boolean isGrounded = controller.isGrounded();
		fallDistance = 0f;

		if (!isGrounded)
		{
			// The first airborne frame restarts the peak at the current height.
			peakHeight = wasGrounded ? position.y : Math.max(peakHeight, position.y);
		}
		else
		{
			if (!wasGrounded)
			{
				damage = Math.max(0f, peakHeight - position.y);
				fallDistance = Math.max(0f, groundY - position.y);
			}

			groundY = position.y;
		}

		wasGrounded = isGrounded;

		if (!alive) fallDistance = 0f;

		return alive ? damage : 0f;
	}

	public void setPosition (Vector3 position)
	{
		this.position.set(position);
		eyeAnchor.set(position).add(0f, 0.95f, 0f);
		lastSafePosition.set(eyeAnchor);
		controller.setPosition(eyeAnchor);
		lastPhysicsPosition.set(eyeAnchor);
		updateCameraPosition(0);
		peakHeight = this.position.y;
		groundY = this.position.y;
	}

	public boolean isGrounded ()
	{
		return controller.isGrounded();
	}

	public boolean isRunning ()
	{
		// Speed blend above 0.3 counts as running, so slow ramp-up and braking phases do not.
		return alive && moving && !crouching && speedBlend > 0.3f && controller.isGrounded();
	}
}
