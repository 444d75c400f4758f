package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.IntMap;
import com.bravobex.game.net.Network;
import com.bravobex.game.net.Session;

import net.mgsx.gltf.scene3d.scene.Scene;

/**
 * HUD and world visuals of the bomb mode: the action prompt, the plant/defuse progress bar, the
 * carried-bomb icon, the zone and bomb billboards, the dropped bomb model, the voice callouts and
 * the beep of the planted bomb.
 *
 * Bomb states: 0 carried, 1 dropped, 2 planting, 3 defusing, 4 planted, 5 exploded, 6 defused.
 */
final class BombIndicator implements Disposable {

    private final HudRenderer context;
    private final boolean visualsEnabled;
    private final GameWorld world;
    private final Session session;
    private final SoundBank sound;
    private final InGameHud hud;
    private final MapData mapData;

    /** Action prompt (activate, deactivate or drop the bomb). */
    final Widget actionWidget;
    private final Widget progressBar;
    /** Percentage label of the progress bar; child of progressBar, so it is shown with it. */
    private final Widget progressPercent;
    /** Bomb icon shown while this player carries the bomb. */
    private final Widget bombIcon;

    private ParticleEffectManager effects;

    private final Network.BombState bombState = new Network.BombState();
    private int action; // 0 none, 1 activate, 2 deactivate, 3 drop
    /** Last value sent for the held (hold-to-act) state, to send BombUse only when it changes. */
    private boolean lastHolding;
    /** Whether the action widget was touched last frame, so a touch drops only once. */
    private boolean wasDropHeld;
    // Set by the owner: pickupAllowed counts as holding while activating, dropAllowed enables the drop action.
    boolean pickupAllowed, dropAllowed;

    /** True once a bomb state has been received. */
    private boolean active;

    /** True once the bomb was dropped this round. */
    private boolean dropped;
    /** Seconds left on the planted bomb, counted down locally between updates. */
    private float timeLeft;
    /** Time until the next beep of the ticking sound (planted bomb). */
    private float beepTimer;
    private final Vector3 bombPosition = new Vector3();
    private final Vector3 labelPosition = new Vector3();
    private final Vector3 scratch = new Vector3();

    /** Billboard textures: zone A letter, zone B letter and the bomb. */
    private Texture textureA, textureB, textureBomb;

    BombIndicator(HudRenderer runtime, Widget hudRoot, GameWorld world, Session ses,
                  SoundBank snd, InGameHud ui, boolean renderBillboards) {
        this.visualsEnabled = renderBillboards;
        this.context = runtime;
        this.world = world;
        this.session = ses;
        this.sound = snd;
        this.hud = ui;
        this.mapData = world.levelDef;

        actionWidget = new Widget(runtime.uiConfig.getElement("InGameUI/Action"));
        hudRoot.addChild(actionWidget);
        actionWidget.visible = false;
        ui.addIcon(actionWidget.findChild("IMG"), "Weapon01", "C4", 90, 40);

        progressBar = new Widget(runtime.uiConfig.getElement("InGameUI/BombProgressBar"));
        hudRoot.addChild(progressBar);
        progressPercent = new Widget(runtime.uiConfig.getElement("InGameUI/BombProgressPercent"));
        progressBar.addChild(progressPercent);
        progressBar.visible = false;

        bombIcon = new Widget(runtime.uiConfig.getElement("InGameUI/Bomb"));
        hudRoot.addChild(bombIcon);
        bombIcon.visible = false;

        // Round-end voice lines for both genders.
        for (String voice : new String[]{ "male", "female" })
            for (String line : new String[]{ "_victory", "_defeat" })
                snd.preload("sfx_" + voice + line);

        // Zone letters and bomb billboards, minimap markers, sounds and the dropped bomb model.
        if (renderBillboards) {
            textureA = loadBillboard("TextABillboard.png");
            textureB = loadBillboard("TextBBillboard.png");
            textureBomb = loadBillboard("TextBombBillboard.png");
            
            // Add markers for the bomb zones
            if (mapData.zoneAPosition != null) {
                ui.addMarker(mapData.zoneAPosition, "F_MINIMAP_A");
            }
            if (mapData.zoneBPosition != null) {
                ui.addMarker(mapData.zoneBPosition, "F_MINIMAP_B");
            }

            // Bomb callouts for both genders; played by bombSound per chosen gender.
            for (String voice : new String[]{ "male", "female" }) {
                for (String line : new String[]{ "we_have_bomb", "enemy_have_bomb", "deployed", "drop" })
                    snd.preload("sfx_" + voice + "_bomb_" + line);
                for (String line : new String[]{ "_victory", "_defeat" }) snd.preload("sfx_" + voice + line);
            }
            // Shared bomb sound effects: timer beep, explosion and the dazzle sound (see onExplode / updateActions).
            for (String cue : new String[]{ "sfx_alarm_beep", "sfx_grenade", "sfx_dazzle" }) snd.preload(cue);
            // Dropped bomb model, if the bomb weapon's model file exists.
            Weapon bombDef = Weapon.getBomb();
            if (bombDef != null && bombDef.model != null && Gdx.files.internal(bombDef.model).exists())
                this.scene = new Scene(world.getSceneAsset(bombDef.model).scene);
        }
    }

    // ---- "A"/"B" zone labels + bomb icon, as 3D world-space billboards ---------------

    /**
     * Projects a world point to the screen and draws a square texture there, sized by distance
     * within fixed on-screen limits.
     */
    private void drawBillboard(SpriteBatch sr, PerspectiveCamera c, Texture tex, Vector3 world, float worldHeight, float alpha) {
        if (tex == null) return;
        float depth = c.position.dst(world);
        // Points closer than half a unit, or at or behind the camera plane, are skipped;
        // projecting a point behind the camera would put it at a mirrored spot on screen.
        if (depth < 0.5f || c.direction.dot(scratch.set(world).sub(c.position)) <= 0) return; // behind us
        c.project(scratch.set(world));
        // gw and gh convert window pixels into the HUD's design units, since the batch uses the
        // HUD camera.
        float gw = context.designWidth / Gdx.graphics.getWidth();
        float gh = context.designHeight / Gdx.graphics.getHeight();
        // This is the on-screen height of worldHeight at this depth. For example, 1.5 units at
        // depth 10 with a 60° field of view gives 1.5 / (2 * 10 * 0.577) ≈ 0.13 of the screen
        // height. On a 1080-pixel window that is about 140 pixels, then scaled by gh.
        float pix = worldHeight / (2 * depth * (float) Math.tan(Math.toRadians(c.fieldOfView / 2))) * Gdx.graphics.getHeight() * gh;
        pix = MathUtils.clamp(pix, 28, 150); // keep it a consistent on-screen size; never vanish
        // The alpha factor is pix / 60 clamped to 0.55..1. At the 28-pixel minimum it is 0.55, and
        // from 60 pixels up it is full alpha.
        sr.setColor(1, 1, 1, alpha * MathUtils.clamp(pix / 60f, 0.55f, 1f)); // fade when far so the world shows through
        sr.draw(tex, scratch.x * gw - pix / 2, scratch.y * gh - pix / 2, pix, pix);
    }

    // ---- server-driven bomb lifecycle ----------------------------------------------------

    /** Explosion: effect and sound, plus the dazzle sound when close to the bomb. */
    private void onExplode(Vector3 myPos) {
        // The effect and the distance are taken 0.3 above the reported bomb point.
        Vector3 blast = new Vector3(bombState.x, bombState.y + 0.3f, bombState.z);
        effects.emit("BombEx", blast);
        float distance = myPos.dst(blast);
        // Volume falls linearly with distance: 1 up to 30 units (clamped from 1.2), 0.2 at 150
        // units, and never below 0.15.
        sound.queue("sfx_grenade", MathUtils.clamp(1.2f - distance / 150f, 0.15f, 1f), 0f);
        if (distance < 30f) {
            // The dazzle sound runs from volume 1 at the bomb down to 0 at 30 units.
            sound.queue("sfx_dazzle", 1f - distance / 30f, 0f);
        }
    }

    private int myTeam() {
        Network.PlayerInfo me = session.me();
        return me == null ? 0 : me.team;
    }

    private boolean isNearBomb(Vector3 feet) {
        float dx = feet.x - bombState.x, dz = feet.z - bombState.z;
        // Near means within 2 units horizontally (squared distance 4) and less than 2 units
        // vertically.
        return dx * dx + dz * dz <= 4f && Math.abs(feet.y - bombState.y) < 2f;
    }

    private boolean inBombZone(Vector3 feet) {
        // Unlike isNearBomb, this uses full 3D distance, including height, to each zone.
        for (Vector3 z : mapData.bombZones) if (z.dst(feet) <= 2f) return true;
        return false;
    }

    // Bomb model shown in the 3D scene while the bomb is dropped, being defused or planted.
    private Scene scene;
    /** Whether the bomb model is currently added to the scene manager. */
    private boolean sceneAdded;

    /** Places the bomb model on the ground at the bomb position, or removes it when not shown. */
    private void updateScene() {
        int bombStatus = bombState.state;
        // No model is shown in state 2 (planting) or in the carried and final states.
        boolean shouldShow = bombStatus == Network.BOMB_DROPPED || bombStatus == Network.BOMB_PLANTED
                || bombStatus == Network.BOMB_DEFUSING;
        if (!shouldShow) {
            if (sceneAdded) world.sceneManager.removeScene(scene);
            sceneAdded = false;
            return;
        }
        // Ground the reported position on the map geometry.
        Vector3 drop = new Vector3(bombState.x, bombState.y + 1f, bombState.z);
        // The ray starts 1 unit above the reported point and looks 11 units down. A result of 11
        // or more counts as no hit.
        float depth = world.raycastStatic(drop, new Vector3(0, -1, 0), 11f, null);
        // For example, y 5 gives a start at 6, and a hit at depth 1.2 puts the surface at 4.8.
        // Without a hit the reported y is kept.
        float surfaceY = depth < 11f ? drop.y - depth : bombState.y;
        bombPosition.set(bombState.x, surfaceY, bombState.z);
        if (scene == null) return; // no bomb model; the position above is still used by the billboard and beep
        scene.modelInstance.transform.setToTranslation(bombPosition);
        // Lift so the model's lowest point sits on the ground, not its origin.
        BoundingBox bb = scene.modelInstance.calculateBoundingBox(new BoundingBox())
                .mul(scene.modelInstance.transform);
        scene.modelInstance.transform.trn(0, surfaceY - bb.min.y, 0);
        // sceneAdded keeps the scene from being added twice across updates.
        if (!sceneAdded) world.sceneManager.addScene(scene);
        sceneAdded = true;
    }

    /** Loads assets/gwm/Textures/Billboard/&lt;name&gt; as a mipmapped texture, or null if missing. */
    private static Texture loadBillboard(String name) {
        FileHandle file = Gdx.files.internal("gwm/Textures/Billboard/" + name);
        if (!file.exists()) return null;
        Texture t = new Texture(file, true);
        t.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
        return t;
    }

    /** "sfx_&lt;g&gt;_bomb_&lt;name&gt;", &lt;g&gt; being the chosen voice gender (InGameHud.femaleVoice). */
    private String bombSound(String name) {
        return "sfx_" + (hud.femaleVoice ? "female" : "male") + "_bomb_" + name;
    }

    /** This player is planting the bomb. */
    boolean isPlanting() {
        // Unlike isHoldingBomb, this also requires a received state.
        return active && bombState.actorId == session.myId && bombState.state == Network.BOMB_PLANTING;
    }

    /** This player is planting or defusing the bomb. */
    boolean isHoldingBomb() {
        return bombState.actorId == session.myId && (bombState.state == Network.BOMB_PLANTING || bombState.state == Network.BOMB_DEFUSING);
    }

    boolean hasAction() {
        return action == 1 || action == 2;
    }

    /** This player carries the bomb (carried, or planting). */
    boolean isCarryingBomb() {
        // True only while the state is 0 or 2 and this player is the carrier.
        return active && bombState.carrierId == session.myId
                && (bombState.state == Network.BOMB_CARRIED || bombState.state == Network.BOMB_PLANTING);
    }

    void setEffects(ParticleEffectManager e) {
        effects = e;
        if (!visualsEnabled) return;
        e.getEffect("BombEx"); // preload the explosion effect
    }

    void update(Network.BombState b, Vector3 myPos) {
        // Old values are read before the copy below overwrites them. Before the first state,
        // oldStatus is -1, so transition checks that require a specific old state cannot fire on
        // the first update.
        int oldStatus = active ? bombState.state : -1;
        int oldCarrierId = bombState.carrierId;
        int oldRound = bombState.round;
        // Before the first state oldWinner counts as 0. A first state that already has a winner
        // still shows the round result once.
        int oldWinner = active ? bombState.roundWinner : 0;
        active = true;
        bombState.state = b.state;
        bombState.carrierId = b.carrierId;
        bombState.actorId = b.actorId;
        bombState.x = b.x;
        bombState.y = b.y;
        bombState.z = b.z;
        bombState.progress = b.progress;
        bombState.timeLeft = b.timeLeft;
        bombState.round = b.round;
        bombState.roundWinner = b.roundWinner;
        bombState.roundLeft = b.roundLeft;
        // The local countdown restarts from the server value on every update.
        timeLeft = b.timeLeft;

        // Timer: the bomb timer while planted or defusing, otherwise the round time.
        boolean plantPhase = b.state == Network.BOMB_PLANTED || b.state == Network.BOMB_DEFUSING;
        float clock = plantPhase ? b.timeLeft : b.roundLeft;
        hud.setTimer(clock, plantPhase, b.roundWinner == 0);
        // Carrier of the bomb while carried or planting, otherwise none.
        hud.c4PlayerId = (b.state == Network.BOMB_CARRIED || b.state == Network.BOMB_PLANTING) ? b.carrierId : -1;
        int myTeam = myTeam();

        if (b.round != oldRound) {
            // Clearing dropped on a new round means the pickup callout needs a drop in the current
            // round.
            dropped = false;
            hud.resetKillStreak();
        }

        // Callout when a dropped bomb is picked up by a new carrier.
        if (b.state == Network.BOMB_CARRIED && b.carrierId >= 0 && b.carrierId != oldCarrierId && oldStatus == Network.BOMB_DROPPED && dropped)
            sound.play(bombSound(myTeam == 2 ? "we_have_bomb" : "enemy_have_bomb"));
        // Old state 0 is accepted as well as 2, so a planted state that arrives without a planting
        // update in between still warns. beepTimer 0 makes the first beep sound on the next frame.
        if (b.state == Network.BOMB_PLANTED && (oldStatus == Network.BOMB_PLANTING || oldStatus == Network.BOMB_CARRIED)) {
            hud.showCenterMessage(Texts.resolve("TXT_WARNING_BOMB_ACTIVATED"));
            sound.play(bombSound("deployed"));
            beepTimer = 0;
        }
        if (b.state == Network.BOMB_DEFUSED && oldStatus != Network.BOMB_DEFUSED)
            hud.showCenterMessage(Texts.resolve("TXT_WARNING_BOMB_DEACTIVATED"));
        // The same-round condition keeps a round reset that lands on state 1 from counting as a
        // drop.
        if (b.state == Network.BOMB_DROPPED && (oldStatus == Network.BOMB_CARRIED || oldStatus == Network.BOMB_PLANTING) && b.round == oldRound) {
            dropped = true;
            // The drop warning is shown to team 2 only; the voice callout plays for everyone.
            if (myTeam == 2) hud.showCenterMessage(Texts.resolve("TXT_WARNING_BOMB_DROP"));
            sound.play(bombSound("drop"));
        }

        // Old state -1 is excluded, so joining after an explosion plays no blast.
        if (b.state == Network.BOMB_EXPLODED && oldStatus != Network.BOMB_EXPLODED && oldStatus != -1) onExplode(myPos);

        // 3 = draw, otherwise the winning team. Fires once on the transition into a decided round.
        if (b.roundWinner == Network.WINNER_DRAW && oldWinner == 0)
            hud.showLargeText(Localizer.localize("ROUND EMPATADO", "ROUND DRAW"), Color.WHITE, 5f);
        else if (b.roundWinner != 0 && oldWinner == 0) {
            boolean won = myTeam == b.roundWinner;
            hud.showLargeText(session.teamWinText(b.roundWinner),
                    won ? InGameHud.colorOrange : Color.WHITE, 5f);
            hud.showRoundIcon(won, 5f);
            sound.play("sfx_" + (hud.femaleVoice ? "female" : "male") + (won ? "_victory" : "_defeat"));
        }
        updateScene();
    }

    /** Drives the action prompt, the progress bar, the bomb icon and the beep; call every frame. */
    void updateActions(float dt, LocalPlayer me, boolean hoverActive, TouchControls in, IntMap tapIds) {
        if (!active) return;
        int myTeam = myTeam();
        Vector3 myFeet = me.getPosition();
        // This player is planting or defusing.
        boolean arming = me.alive && bombState.actorId == session.myId
                && (bombState.state == Network.BOMB_PLANTING || bombState.state == Network.BOMB_DEFUSING);
        // The action is recomputed every frame. Activate wins over defuse, and drop only applies
        // when neither does.
        action = 0;
        boolean carrying = me.alive && isCarryingBomb();
        if (me.alive && bombState.roundWinner == 0) {
            if (myTeam == 2 && carrying && inBombZone(myFeet)) action = 1;          // carrier in the bomb zone
            // Defuser near the planted bomb, or already defusing it.
            else if (myTeam == 1 && (bombState.state == Network.BOMB_PLANTED || (arming && bombState.state == Network.BOMB_DEFUSING)) && isNearBomb(myFeet))
                action = 2;
            else if (carrying && dropAllowed && bombState.state == Network.BOMB_CARRIED) action = 3;
        }
        actionWidget.visible = action != 0;
        if (action != 0) {
            String hint;
            if (action == 3) hint = Localizer.localize("SOLTAR BOMBA", "DROP BOMB");
            else hint = Texts.resolve(action == 1 ? "TXT_ACTION_ACTIVE_BOMB" : "TXT_ACTION_DEACTIVE_BOMB");
            // Touch shows the bare action (the widget is also tappable); desktop appends the key.
            if (!TouchControls.active) {
                hint += " [" + Controls.getPrimaryKeyName(action == 3 ? Controls.Action.DROP_BOMB : Controls.Action.PICKUP) + "]";
            }
            actionWidget.setTextOf("Text", hint);
        }
        // On touch the action widget itself is the button.
        boolean inWidget = TouchControls.active && in.isAnyTouchIn(actionWidget);
        // Planting/defusing continues while the input is held.
        boolean holding = hoverActive && (action == 1 || action == 2)
                && ((TouchControls.active ? inWidget : Controls.isAnyPressed(Controls.Action.PICKUP))
                || (action == 1 && pickupAllowed));
        // BombUse is sent only when holding changes, giving one message on press and one on
        // release.
        if (holding != lastHolding) {
            lastHolding = holding;
            Network.BombUse use = new Network.BombUse();
            use.holding = holding;
            session.send(use);
        }
        // Drop the carried bomb: desktop key, or a new touch on the widget.
        boolean dropPressed = hoverActive && carrying && bombState.state == Network.BOMB_CARRIED && bombState.roundWinner == 0
                && (Controls.isAnyJustPressed(Controls.Action.DROP_BOMB)
                || (action == 3 && inWidget && !wasDropHeld));
        // This is updated after dropPressed is computed, so it holds last frame's touch.
        wasDropHeld = inWidget;
        if (dropPressed) session.send(new Network.BombDrop());
        // Both flags follow arming every frame, so they clear as soon as planting or defusing
        // ends.
        me.dead = arming;
        me.forceCrouch = arming;
        progressBar.visible = arming;
        if (arming) {
            progressBar.findChild("Slider").widthScale = MathUtils.clamp(bombState.progress, 0, 1);
            progressPercent.setTextOf("Text",
                    MathUtils.round(MathUtils.clamp(bombState.progress, 0, 1) * 100) + "%");
        }
        bombIcon.visible = me.alive && bombState.carrierId == session.myId
                && (bombState.state == Network.BOMB_CARRIED || bombState.state == Network.BOMB_PLANTING);

        // Beep of the planted bomb; the interval shrinks as the timer runs down.
        if (bombState.state == Network.BOMB_PLANTED || bombState.state == Network.BOMB_DEFUSING) {
            // The countdown runs between server updates and never goes below 0.
            timeLeft = Math.max(0, timeLeft - dt);
            beepTimer -= dt;
            if (beepTimer <= 0) {
                sound.playSpatial("sfx_alarm_beep", bombPosition, me.camera, 1f);
                // At 60 s or more left the interval is 4 s, at 32.5 s it is 0.5 * 3.8 + 0.2 = 2.1
                // s, and at 5 s or less it is 0.2 s.
                beepTimer = MathUtils.clamp((timeLeft - 5f) / 55f, 0f, 1f) * 3.8f + 0.2f; // 4 s -> 0.2 s
            }
        }
    }

    @Override
    public void dispose() {
        // The model is taken out of the scene manager before the textures are released.
        if (sceneAdded) world.sceneManager.removeScene(scene);
        for (Texture t : new Texture[]{ textureA, textureB, textureBomb }) {
            if (t != null) t.dispose();
        }
    }

    /**
     * Draws the "A"/"B" letters over the zones and, for team 2, the bomb label while the bomb is
     * dropped, planted or being defused. Additive blending.
     */
    void render(PerspectiveCamera cam) {
        if (!active || !visualsEnabled) return;
        HudRenderer h = this.context;
        SpriteBatch sr = h.batch;
        sr.setProjectionMatrix(h.camera.combined);
        sr.begin();
        // The batch is shared with the rest of the HUD, so the blend function and color are reset
        // before end().
        sr.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE); // additive
        if (mapData.zoneAPosition != null) drawBillboard(sr, cam, textureA, mapData.zoneAPosition, 1.5f, 0.85f);
        if (mapData.zoneBPosition != null) drawBillboard(sr, cam, textureB, mapData.zoneBPosition, 1.5f, 0.85f);
        // Only team 2 sees the bomb label, drawn 0.5 above the grounded bomb position.
        if ((bombState.state == Network.BOMB_DROPPED || bombState.state == Network.BOMB_PLANTED || bombState.state == Network.BOMB_DEFUSING) && myTeam() == 2)
            drawBillboard(sr, cam, textureBomb, labelPosition.set(bombPosition).add(0, 0.5f, 0), 1.0f, 1.0f);
        sr.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        sr.setColor(Color.WHITE);
        sr.end();
    }
}
