/*
 * Chooses which living remote player a spectator follows and places the camera on that player each
 * frame. update drives everything: while there is no live target a countdown triggers
 * findNextTarget, and cycle requests from keys, mouse or the two on-screen buttons step through
 * candidates sorted by id. A requested direction is stored in cycleDirection and cleared at the
 * end of update, so each request acts at most once. Calling update with showButtons true resets
 * all state and hides both buttons.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntMap;

/** Spectator-only camera target and cycle presentation. */
final class SpectatorCamera {
	private final GameWorld collision;
	private final Widget nextButton;
	private final Widget prevButton;
	private final Vector3 tmpPosition = new Vector3();
	private final Vector3 tmpDirection = new Vector3();
	private final Vector3 tmpTarget = new Vector3();
	/**
	 * -1 means no target; otherwise the id of the followed player.
	 */
	private int targetId = -1;
	/**
	 * Seconds left before auto-selecting a target; it only counts down while there is no live
	 * target.
	 */
	private float switchTimer = 8.0F;
	private int cycleDirection;

	SpectatorCamera(HudRenderer hud, Widget parent, GameWorld collision) {
		this.collision = collision;
		this.nextButton = new Widget(hud.uiConfig.getElement("InGameUI/NextCamera"));
		this.prevButton = new Widget(hud.uiConfig.getElement("InGameUI/PrevCamera"));
		parent.addChild(this.nextButton);
		parent.addChild(this.prevButton);
		this.prevButton.visible = false;
		this.nextButton.visible = false;
		// Clicks only record a direction; update acts on it, or discards it when there is no
		// target or input is not allowed.
		this.nextButton.onClick = this::setCycleRight;
		this.prevButton.onClick = this::setCycleLeft;
	}

	/**
	 * Keeps living players whose team is not 0 and whose match with localTeam equals preferTeam:
	 * the test parses as (team == localTeam) == preferTeam, so true picks teammates and false
	 * picks players on any other team.
	 */
	private static Array<RemotePlayer> collectTargets(IntMap<RemotePlayer> remotes, int localTeam, boolean preferTeam) {
		Array<RemotePlayer> targets = new Array<RemotePlayer>();

		for (RemotePlayer remote : remotes.values()) {
			if (!remote.alive) {
				continue;
			}

			int team = remote.info.team;
			if (team != 0 && team == localTeam == preferTeam) {
				targets.add(remote);
			}
		}

		return targets;
	}

	private void setCycleRight() {
		this.cycleDirection = 1;
	}

	private void setCycleLeft() {
		this.cycleDirection = -1;
	}

	private int findNextTarget(IntMap<RemotePlayer> remotes, int localTeam, int delta) {
		Array<RemotePlayer> targets = collectTargets(remotes, localTeam, true);

		// Only a local team of 2 falls back to other teams when no teammate is alive.
		if (targets.isEmpty() && localTeam == 2) {
			targets = collectTargets(remotes, localTeam, false);
		}

		if (targets.isEmpty()) {
			return -1;
		}

		targets.sort((a, b) -> a.info.id - b.info.id);
		int currentIndex = -1;

		for (int i = 0; i < targets.size; i++) {
			if (targets.get(i).info.id == this.targetId) {
				currentIndex = i;
			}
		}

		// When the current target is not among the candidates, a forward step starts at the lowest
		// id and a backward step at the highest.
		if (currentIndex < 0) {
			return targets.get(delta > 0 ? 0 : targets.size - 1).info.id;
		}

		// Wraps both ways: with 3 targets, index 0 and delta -1 gives ((-1 % 3) + 3) % 3 = 2.
		int wrapped = ((currentIndex + delta) % targets.size + targets.size) % targets.size;
		return targets.get(wrapped).info.id;
	}

	private void aimCamera(RemotePlayer target, PerspectiveCamera camera) {
		// The focus is 1.6 above the player. The direction combines the target's yaw with a fixed
		// pitch of about 12 degrees that gives it a positive y, so the camera sits above the focus
		// along that direction and looks back at it.
		Vector3 focus = new Vector3(target.getPosition()).add(0.0F, 1.6F, 0.0F);
		float angle = target.yaw * MathUtils.degreesToRadians;
		this.tmpDirection.set(MathUtils.sin(angle) * MathUtils.cos(-0.20943952F), -MathUtils.sin(-0.20943952F),
			MathUtils.cos(angle) * MathUtils.cos(-0.20943952F)).nor();
		// Distance is the collision hit distance along the direction minus 0.25, kept within
		// 0.3..2.5; e.g. a hit at 1.0 puts the camera 0.75 away.
		float cameraDistance = Math.max(0.3F,
			Math.min(2.5F, this.collision.raycast(focus, this.tmpDirection, 2.75F, this.tmpTarget) - 0.25F));
		this.tmpPosition.set(this.tmpDirection).scl(cameraDistance).add(focus);
		camera.position.set(this.tmpPosition);
		camera.direction.set(this.tmpDirection).scl(-1.0F);
		camera.up.set(Vector3.Y);
		camera.update();
	}

	/**
	 * With the timer at zero, the next update without a live target picks one at once.
	 */
	void resetSwitchTimer() {
		this.switchTimer = 0.0F;
	}

	int getTargetId() {
		return this.targetId;
	}

	boolean update(float dt, boolean showButtons, boolean allowInput, int localTeam, IntMap<RemotePlayer> remotes,
			PerspectiveCamera camera) {
		boolean changed = false;

		if (showButtons) {
			this.targetId = -1;
			this.switchTimer = 8.0F;
			this.cycleDirection = 0;
			this.nextButton.visible = this.prevButton.visible = false;
			return false;
		}

		// A target whose id has vanished from remotes zeroes the timer for an immediate switch; a
		// dead one still present keeps counting down from what is left.
		RemotePlayer current = this.targetId >= 0 ? remotes.get(this.targetId) : null;
		if (this.targetId < 0 || current == null || !current.alive) {
			if (this.targetId >= 0 && current == null) {
				this.switchTimer = 0.0F;
			}

			this.switchTimer -= dt;
			if (this.switchTimer <= 0.0F) {
				boolean selectedFromNone = this.targetId < 0;
				this.targetId = this.findNextTarget(remotes, localTeam, 1);
				// After a successful pick the timer goes back to 8; after a failed search the next
				// try comes in 0.25.
				this.switchTimer = this.targetId >= 0 ? 8.0F : 0.25F;
				// Reports a change only when going from no target to one, not when replacing a
				// vanished or dead target.
				changed = selectedFromNone && this.targetId >= 0;
			}
		}

		if (this.targetId >= 0 && allowInput) {
			// With touch controls active, keys and mouse are ignored but button clicks still
			// count. If both sides are pressed in the same frame, left wins because it is checked
			// second.
			if (!TouchControls.active) {
				if (Controls.isAnyJustPressed(Controls.Action.RIGHT) || Gdx.input.isKeyJustPressed(Keys.RIGHT)
					|| Gdx.input.isButtonJustPressed(Buttons.LEFT)) {
					this.cycleDirection = 1;
				}

				if (Controls.isAnyJustPressed(Controls.Action.LEFT) || Gdx.input.isKeyJustPressed(Keys.LEFT)
					|| Gdx.input.isButtonJustPressed(Buttons.RIGHT)) {
					this.cycleDirection = -1;
				}
			}

			// A cycle that finds no candidate keeps the current target but still restarts the
			// timer.
			if (this.cycleDirection != 0) {
				int next = this.findNextTarget(remotes, localTeam, this.cycleDirection);
				if (next >= 0) {
					this.targetId = next;
				}

				this.switchTimer = 8.0F;
			}
		}

		this.cycleDirection = 0;
		this.nextButton.visible = this.prevButton.visible = this.targetId >= 0;
		RemotePlayer target = this.targetId >= 0 ? remotes.get(this.targetId) : null;
		if (target != null) {
			this.aimCamera(target, camera);
		}

		return changed;
	}

	boolean hasTarget() {
		return this.targetId >= 0;
	}
}
