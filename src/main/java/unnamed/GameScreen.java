/*
 * Runs one match on the client, from the MatchStart message until the result screen opens. The
 * constructor builds the camera, world, local player, weapon slots and effect renderers, then
 * tells the server the map is loaded. Each frame, update first drains the session queue through
 * handle, which changes the shared player, remotes, slots and HUD state and may replace the
 * screen. It then steps physics, reads input only while playing, and sends a PlayerUpdate at the
 * server tick rate. Shots and knife swings are resolved locally by ray tests against remotes and
 * reported as HitClaim messages, and onPreDraw renders the world and effects before clearing depth
 * for the gun and HUD.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntMap;
import com.bravobex.game.net.AccountNetwork;
import com.bravobex.game.net.GameClient;
import com.bravobex.game.net.GameServer;
import com.bravobex.game.net.Network;
import com.bravobex.game.net.Session;

import java.util.function.Consumer;

/**
 * Tela da partida: carrega o mapa, o mundo e os efeitos, le a entrada do jogador, manda a posicao
 * e os tiros ao servidor e aplica cada mensagem dele. No fim mostra o resultado e abre a
 * ResultScreen.
 */
public class GameScreen extends UiScreen {
    /**
     * Source of incoming messages through poll() and the channel for reliable sends.
     */
    private final Session session;
    private final Network.MatchStart matchStart;
    private final GameClient client;
    private final SoundBank sound;

    /**
     * Package-private like world, player and remotes, which are shared with the screen's helpers.
     */
    final PerspectiveCamera camera;
    final GameWorld world;
    final LocalPlayer player;
    /**
     * Other players keyed by player id; the local player is never added, since addRemote skips
     * session.myId.
     */
    final IntMap<RemotePlayer> remotes = new IntMap<>();
    private final GunView gunView;
    private final InGameHud hud;
    private final ShootEffectRenderer shootEffects = new ShootEffectRenderer();
    private final TrailRenderer trails = new TrailRenderer();
    private final ImpactEffects impacts;
    private final BeamRenderer beams;
    private final ParticleEffectManager particles = new ParticleEffectManager();
    private final GrenadeTrailRenderer grenades;
    private final WeaponDrops drops;
    private final MedalRenderer medals;
    /**
     * Star pickups keyed by drop id, added on StarDrop, removed on StarPicked and drawn each frame
     * by medals.
     */
    private final IntMap<Vector3> stars = new IntMap<>();
    private final SpectatorCamera spectator;
    private final BombIndicator bomb;
    private final TouchControls touch;
    private final ProfilePopup profilePopup;

    /** Armas do cofre ativo: arma, pistola, faca e granada. */
    private final WeaponState[] slots = new WeaponState[4];
    /**
     * The weapon in hand: one of slots or bombWeapon. selectSlot compares by identity, so a
     * freshly built WeaponState always counts as a change.
     */
    private WeaponState weaponState;
    /**
     * Reached through slot index 4; null when the mode has no bomb indicator or no bomb weapon is
     * defined.
     */
    private WeaponState bombWeapon;
    /**
     * lastSlot keeps the previous index so swapWeapon can go back to it; it changes only when the
     * index really changes.
     */
    private int slot, lastSlot;
    private int grenadesLeft;
    /**
     * Cycles 0, 1, 2 while meleeTimer is still positive and falls back to 0 once the window has
     * run out.
     */
    private int meleeCombo;
    private float meleeTimer;
    /**
     * grenadesLeft and kitUsed are reset by buildSlots, so both limits apply per life.
     */
    private boolean aiming, scoreHeld, kitUsed;

    /**
     * Sequence number of the last PlayerUpdate; the first one sent carries 1.
     */
    private int seq;
    /**
     * sendTimer and pingTimer count down to the next send; sinceSnapshot counts up from the last
     * Snapshot.
     */
    private float clock, sendTimer, pingTimer, sinceSnapshot;
    /** Segundos ate a ResultScreen depois do MatchEnd; negativo enquanto a partida corre. */
    private float resultTimer = -1;
    /**
     * Null whenever the popup is closed; the open and close methods use that as their guard.
     */
    private Widget scorePopup, pausePopup;
    private TextInput chatField;
    private String chatLabel;
    /**
     * Scratch vectors shared by fire, handle and the draw code, so a value in them is only valid
     * inside the call that set it.
     */
    private final Vector3 tmp = new Vector3(), tmp2 = new Vector3(), tmp3 = new Vector3();
    /**
     * One-element out parameter that RemotePlayer.hitTest fills with whether the ray hit the head.
     */
    private final boolean[] headshot = new boolean[1];

    public GameScreen(MainGame game, Session session, Network.MatchStart matchStart) {
        super(game);
        this.session = session;
        this.matchStart = matchStart;
        this.client = session.client;
        this.sound = game.soundManager;
        // Clears the previous match's rewards and records the starting XP, so the result screen
        // can compare against it.
        session.rewards.reset();
        session.startXp = PlayerProfile.xp;
        session.result = null;

        MapData map = MapData.load(matchStart.map);
        // Hidden meshes are stripped in every mode except bomb mode, which keeps them.
        if (matchStart.mode != Network.MODE_BOMB) map.removeHiddenMeshes();
        camera = new PerspectiveCamera(PlayerProfile.fov54, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        camera.near = 0.05f;
        camera.far = 600f;
        world = new GameWorld(map, camera);
        player = new LocalPlayer(world, camera);
        Network.PlayerInfo me = session.me();
        int characterId = me != null ? me.character : PlayerProfile.character;
        PlayerCharacter character = PlayerCharacter.findById(characterId);
        // Character speeds are stored at a tenth of the player's scale; a moveSpeed of 0.5 gives a
        // runSpeed of 5.
        player.runSpeed = character.moveSpeed * 10;
        player.crouchSpeed = character.crouchSpeed * 10;
        // Falls back to the origin when the map has no spawn points; the server's PlayerSpawn sets
        // the real place later.
        player.setPosition(map.spawnPoints.notEmpty() ? map.spawnPoints.first().position : Vector3.Zero);

        gunView = new GunView(world, character, sound);
        gunView.trails = trails;
        // The HUD draws in its own layer, so what it adds later stays under the popups.
        Widget hudRoot = root.addChild(new Widget(newNodeWith("Hud", "width", "-1", "height", "-1")));
        hud = new InGameHud(view, hudRoot, session, matchStart);
        // A missing session entry passes a null name, which findByName answers with null, so the
        // health is then computed without a backpack.
        hud.maxHealth = GameServer.maxHealth(characterId, ConsumerItem.findByName(me != null ? me.back : null));
        hud.femaleVoice = character.female;
        hud.pickListener = this::pickUp;
        hud.slotListener = this::selectBag;
        setClickAction(hud.pauseRoot, this::openPause);
        setClickAction(hud.scoreRoot, () -> showScore(scorePopup == null));
        setClickAction(hud.chatInput, this::openChat);
        impacts = new ImpactEffects(sound);
        beams = new BeamRenderer(impacts);
        Weapon grenade = Weapon.getGrenade();
        grenades = new GrenadeTrailRenderer(world, grenade == null ? null : grenade.model);
        drops = new WeaponDrops(world);
        medals = new MedalRenderer(camera, view);
        spectator = new SpectatorCamera(view, hudRoot, world);
        // Only round-based modes get the bomb indicator; everywhere else bomb stays null, and so
        // does bombWeapon.
        bomb = Network.rounds(matchStart.mode) ? new BombIndicator(view, hudRoot, world, session, sound, hud, true) : null;
        if (bomb != null) bomb.setEffects(particles);
        touch = TouchControls.active ? new TouchControls(view, this::isOverNode) : null;
        // Touch controls exist only when TouchControls.active is set, and every use of touch
        // checks for null.
        if (touch != null) touch.onChangeWeapon = this::swapWeapon;
        // Adapter that lets the profile popup open, check and close popups through this screen's
        // stack.
        profilePopup = new ProfilePopup(new ProfilePopup.Host() {
            @Override public HudRenderer getUi() { return view; }
            @Override public MainGame getNetwork() { return GameScreen.this.game; }
            @Override public Widget createPopup(String... paths) { return pushPopup(paths); }
            @Override public boolean isNodeVisible(Widget node) { return isTopPopup(node); }
            @Override public void removeNode(Widget node, Runnable onClosed) { hidePopup(node, onClosed); }
            @Override public void playSound(String key) { GameScreen.this.playSound(key); }
        }, true);

        if (matchStart.players != null) {
            for (Network.PlayerInfo info : matchStart.players) addRemote(info);
        }
        buildSlots();
        // Melee-only modes, or a loadout without a primary, start on the knife slot; no
        // ChangeWeapon is sent here.
        selectSlot(Network.meleeOnly(matchStart.mode) || slots[0] == null ? 2 : 0, false);
        // O mundo esta carregado: o servidor ja pode pôr o jogador na partida.
        session.send(new Network.MatchLoaded());
    }

    // ===== regras do resultado, usadas tambem pela ResultScreen =====

    /** Vencedor positivo e o time vencedor; negativo e -(id do jogador); 3 e empate; 0, partida abandonada. */
    public static boolean isWinner(Session session, int winner) {
        // Zero and draw never count as a win. For example, winner -7 is a win only when myId is 7,
        // winner 2 only when the local team is 2, and team wins always fail when me is null.
        if (winner == 0 || winner == Network.WINNER_DRAW) return false;
        Network.PlayerInfo me = session.me();
        return winner > 0 ? me != null && me.team == winner : -winner == session.myId;
    }

    /** Nome da caixa ganha. */
    public static String rewardText(int box) {
        return LootBoxes.getName(box);
    }

    /**
     * Preenche o dialogo do placar (ScoreUI/Dialog): titulo, cabecalho e uma linha por jogador,
     * por time e depois por abates. Com {@code onRow}, clicar numa linha a passa adiante;
     * {@code ended} troca o tempo restante pelo resultado da partida.
     */
    public static void fillScoreTable(HudRenderer view, Widget dialog, Session session,
            Consumer<Network.PlayerInfo> onRow, boolean ended) {
        int mode = session.lobby.mode;
        String title;
        if (ended) {
            // A missing result reads as winner 0 and shows the abandoned title.
            int winner = session.result == null ? 0 : session.result.winner;
            title = winner == 0 ? Localizer.localize("PARTIDA ABANDONADA", "MATCH ABANDONED")
                    : winner == Network.WINNER_DRAW ? Localizer.localize("EMPATE", "DRAW")
                    : winner > 0 ? session.teamWinText(winner)
                    : session.name(-winner) + Localizer.localize(" VENCEU", " WINS");
        } else {
            // The time left is rounded up, so 125.2 seconds becomes 126 and shows as 02:06; a
            // negative value shows as 00:00.
            int seconds = MathUtils.ceil(Math.max(0, session.timeLeft));
            title = Texts.resolve(LevelInfo.getModeName(mode)) + String.format("   %02d:%02d", seconds / 60, seconds % 60);
        }
        addCell(dialog, "Title", title, "ArialBold", 20, 8, 560, "ff9000");
        String[] heads = {Localizer.localize("JOGADOR", "PLAYER"), "K", "D", "HS", "PING"};
        // Left x positions of the name, kills, deaths, headshots and ping columns, shared by the
        // header and every row.
        float[] columns = {20, 400, 470, 540, 610};
        for (int i = 0; i < heads.length; i++) addCell(dialog, "Head" + i, heads[i], "ArialBold", columns[i], 44, 200, "9b9b9b");
        Array<Network.PlayerInfo> list = new Array<>();
        for (Network.PlayerInfo p : session.players.values()) list.add(p);
        // Orders by team ascending, then by kills descending, then by deaths ascending, so each
        // team's block has its best player on top.
        list.sort((a, b) -> a.team != b.team ? a.team - b.team : b.kills != a.kills ? b.kills - a.kills : a.deaths - b.deaths);
        // At most 12 rows; row i sits at y = 72 + 28 * i, so row 0 is at 72 and row 11 at 380.
        for (int i = 0; i < list.size && i < 12; i++) {
            Network.PlayerInfo p = list.get(i);
            float y = 72 + i * 28;
            Widget row = dialog.addChild(new Widget(UiScreen.newNodeWith("Row" + i, "type", "Rect", "width", "680",
                    "height", "26", "color", p.id == session.myId ? "3d5a80" : "000000", "opacity", "40", "opacityHover", "70")));
            row.setAnchor(10, y);
            // Bots and the local player get no click action, so only other human players open a
            // profile.
            if (onRow != null && !p.bot && p.id != session.myId) row.onClick = () -> onRow.accept(p);
            // Free-for-all rows are white; in team modes team 1 is blue and any other team is red.
            String color = !Network.teams(mode) ? "ffffff" : p.team == 1 ? "4b9bff" : "ed1a4c";
            String[] values = {Network.displayName(p), String.valueOf(p.kills), String.valueOf(p.deaths),
                    String.valueOf(p.headshots), p.bot ? "-" : String.valueOf(p.ping)};
            // The name cell is 370 wide and every number cell 70.
            for (int c = 0; c < values.length; c++) addCell(dialog, "Cell" + i + "_" + c, values[c], "Arial", columns[c], y, c == 0 ? 370 : 70, color);
        }
    }

    /**
     * The text goes into textOverride rather than the node description, so each cell shows the
     * given string as is.
     */
    private static void addCell(Widget parent, String name, String text, String font, float x, float y, float width, String color) {
        Widget cell = parent.addChild(new Widget(UiScreen.newNodeWith(name, "type", "Text", "font", font, "color", color,
                "width", String.valueOf((int) width), "height", "26", "textAlignY", "Middle")));
        cell.setAnchor(x, y);
        cell.textOverride = text;
    }

    // ===== armas =====

    /** Monta as armas do cofre ativo; no modo faca, so a faca. */
    private void buildSlots() {
        // Loadout names for the active bag; entries past the end of the array leave their slot
        // empty.
        String[] names = PlayerProfile.loadouts[PlayerProfile.activeBag];
        boolean meleeOnly = Network.meleeOnly(matchStart.mode);
        for (int i = 0; i < slots.length; i++) {
            Weapon w = i < names.length ? Weapon.findByName(names[i]) : null;
            // --weapon: the first slot holds the named weapon.
            Weapon named = i == 0 ? Weapon.findByName(MainGame.startWeapon) : null;
            if (named != null) w = named;
            // The knife slot falls back to Weapon.findMelee(null), so there is normally a melee
            // weapon even with an empty loadout.
            if (i == 2 && w == null) w = Weapon.findMelee(null);
            // In melee-only modes every slot except the knife is cleared, whatever the loadout
            // holds.
            slots[i] = w == null || meleeOnly && i != 2 ? null : new WeaponState(w);
        }
        Weapon bombDef = Weapon.getBomb();
        bombWeapon = bomb != null && bombDef != null ? new WeaponState(bombDef) : null;
        grenadesLeft = 1;
        kitUsed = false;
    }

    private void selectSlot(int index, boolean send) {
        // Index 4 selects the bomb and 0 to 3 the loadout slots.
        WeaponState next = index == 4 ? bombWeapon : slots[index];
        // An empty slot or the weapon already in hand does nothing, so key presses for missing
        // weapons are harmless.
        if (next == null || next == weaponState) return;
        if (weaponState != null) {
            // A reload in progress on the old weapon is cancelled in both the ammo state and the
            // view model.
            weaponState.cancelReload();
            gunView.cancelReload();
        }
        if (index != slot) lastSlot = slot;
        slot = index;
        weaponState = next;
        aiming = false;
        gunView.setWeapon(next.weapon);
        // Movement speed follows the weapon; a moveSpeed of -0.1 gives a multiplier of 0.9.
        player.speedMultiplier = 1 + next.weapon.moveSpeed;
        // With send set, the server and other clients learn the new weapon through a ChangeWeapon
        // message.
        if (send) {
            Network.ChangeWeapon change = new Network.ChangeWeapon();
            change.playerId = session.myId;
            change.weapon = next.weapon.id;
            session.send(change);
        }
    }

    private void swapWeapon() {
        // A previous slot of 3 is turned into the primary; selectSlot ignores the result if that
        // slot is empty.
        selectSlot(lastSlot == 3 ? 0 : lastSlot, true);
    }

    /** Troca de cofre pelo HUD: vale a partir do proximo spawn. */
    private void selectBag(int bag) {
        // Bag index 1 needs the second bag to be owned; buildSlots reads activeBag at the next
        // spawn.
        if (bag == 1 && !PlayerProfile.bag2Owned) return;
        PlayerProfile.setActiveBag(bag);
        PlayerProfile.savePreferences();
        session.send(Network.SelectLoadout.of(PlayerProfile.getPrimaryWeapon(), PlayerProfile.getActiveWeapon()));
        hud.rebuildWeaponBag();
    }

    private void reload() {
        Weapon w = weaponState.weapon;
        // Melee weapons, grenades and the bomb have no magazine, so reload does nothing for them.
        if (w.isMelee || w.isGrenade || w.isBomb) return;
        // The animation and the ACTION_RELOAD message follow only when startReload accepts the
        // request.
        if (weaponState.startReload(gunView.getReloadDuration(weaponState))) {
            gunView.startReload();
            sendAction(Network.ACTION_RELOAD, 0);
        }
    }

    private void sendAction(int type, int combo) {
        Network.PlayerAction action = new Network.PlayerAction();
        action.playerId = session.myId;
        action.type = type;
        action.combo = combo;
        session.send(action);
    }

    /** Um disparo: o tiro vai ao servidor, cada bala procura um inimigo antes da parede e o acerto vira HitClaim. */
    private void fire() {
        Weapon w = weaponState.weapon;
        weaponState.shoot();
        gunView.fire();
        if (sound != null && w.sound != null) sound.play(w.sound);
        Vector3 eye = camera.position;
        Network.ShotFired shot = new Network.ShotFired();
        shot.playerId = session.myId;
        shot.weapon = w.id;
        shot.ox = eye.x; shot.oy = eye.y; shot.oz = eye.z;
        shot.dx = camera.direction.x; shot.dy = camera.direction.y; shot.dz = camera.direction.z;
        // Pelo TCP, como o HitClaim: o servidor so aceita um acerto depois do tiro.
        session.send(shot);
        // The spread angle becomes a tangent, and each axis of the unit direction gets a random
        // offset within it; 2 degrees gives offsets within about ±0.035.
        float spread = (float) Math.tan(weaponState.getCurrentSpread() * MathUtils.degreesToRadians);
        Vector3 muzzle = gunView.getAimPoint(tmp3);
        // Shotguns fire bulletsPerShoot pellets, each with its own spread and claim; a value of 0
        // still fires one.
        for (int i = 0; i < Math.max(1, w.bulletsPerShoot); i++) {
            Vector3 dir = tmp.set(camera.direction).add(MathUtils.random(-spread, spread),
                    MathUtils.random(-spread, spread), MathUtils.random(-spread, spread)).nor();
            // The wall distance caps the enemy search, so players behind geometry are never
            // claimed; tmp2 gets the wall hit point.
            float wall = world.raycast(eye, dir, 300f, tmp2);
            int surface = world.getHitId();
            Vector3 normal = world.hasHit() ? world.getHitNormal(new Vector3()) : null;
            // The same ray against every enemy; the nearest one closer than the wall wins.
            RemotePlayer target = findTarget(new Ray(eye, dir), wall);
            if (target != null) {
                Network.HitClaim claim = new Network.HitClaim();
                claim.targetId = target.info.id;
                claim.weapon = w.id;
                // Tested again on the chosen target because findTarget's loop overwrites the
                // headshot flag for every remote it checks.
                claim.distance = target.hitTest(new Ray(eye, dir), headshot);
                claim.headshot = headshot[0];
                session.send(claim);
                // The beam then ends at the body hit instead of the wall.
                tmp2.set(dir).scl(claim.distance).add(eye);
            }
            // The impact normal is passed only for wall hits, and the next argument tells the
            // renderer whether a player was hit.
            beams.addBeam(muzzle, tmp2, w.bulletSpeed, 0.03f, 3f, false, target == null ? normal : null,
                    target == null ? -1 : 1, surface);
        }
    }

    /** O inimigo mais perto atingido pelo raio antes de {@code maxDistance}. */
    private RemotePlayer findTarget(Ray ray, float maxDistance) {
        RemotePlayer best = null;
        float bestDistance = maxDistance;
        Network.PlayerInfo me = session.me();
        for (RemotePlayer r : remotes.values()) {
            // Teammates are skipped in team modes; without a session entry for the local player
            // nobody is skipped.
            if (Network.teams(matchStart.mode) && me != null && r.info.team == me.team) continue;
            float d = r.hitTest(ray, headshot);
            // hitTest returns a negative distance on a miss; a hit must be strictly closer than
            // the best so far.
            if (d >= 0 && d < bestDistance) {
                bestDistance = d;
                best = r;
            }
        }
        return best;
    }

    /** Golpe de faca: a animacao, o aviso aos outros e o acerto no inimigo a frente ao alcance. */
    private void melee(boolean heavy) {
        // Another swing inside the window moves to the next combo step; after step 2 it returns to
        // 0.
        meleeCombo = meleeTimer > 0 ? (meleeCombo + 1) % 3 : 0;
        // The swing lasts at least 0.3 s even if the animation reports less, and the combo window
        // stays open 0.4 s longer.
        float duration = Math.max(0.3f, gunView.melee(heavy, meleeCombo));
        meleeTimer = duration + 0.4f;
        // Blocks the next shot until the swing is over, which limits how often canShoot lets melee
        // run.
        weaponState.delayShot(duration);
        sendAction(heavy ? Network.ACTION_MELEE_HEAVY : Network.ACTION_MELEE, meleeCombo);
        // Knife reach is 2.5 units along the view ray.
        RemotePlayer target = findTarget(new Ray(camera.position, camera.direction), 2.5f);
        if (target != null) {
            Network.HitClaim claim = new Network.HitClaim();
            claim.targetId = target.info.id;
            claim.weapon = weaponState.weapon.id;
            // The claim carries the distance between the two bodies rather than the ray distance,
            // and no headshot flag.
            claim.distance = target.getPosition().dst(player.getPosition());
            claim.heavy = heavy;
            session.send(claim);
        }
    }

    private void throwGrenade() {
        // Needs a grenade slot and a grenade left, and melee-only modes never allow throwing.
        if (slots[3] == null || grenadesLeft <= 0 || Network.meleeOnly(matchStart.mode)) return;
        grenadesLeft--;
        gunView.playThrow();
        // The throw is aimed 0.1 higher before normalizing, so a level look throws slightly
        // upward.
        Vector3 dir = tmp.set(camera.direction).add(0, 0.1f, 0).nor();
        Network.GrenadeThrow msg = new Network.GrenadeThrow();
        msg.playerId = session.myId;
        msg.x = camera.position.x; msg.y = camera.position.y; msg.z = camera.position.z;
        msg.dx = dir.x; msg.dy = dir.y; msg.dz = dir.z;
        session.send(msg);
        // The local trail starts right away as this player's own; when it expires, update's
        // listener sends the explosion.
        grenades.spawn(session.myId, true, camera.position, dir);
    }

    private void pickUp() {
        // Dead players and spots with no drop inside PICK_RANGE send nothing.
        WeaponDrops.Drop drop = player.alive ? drops.nearest(player.getPosition(), GameServer.PICK_RANGE) : null;
        if (drop == null) return;
        Network.PickWeapon pick = new Network.PickWeapon();
        pick.dropId = drop.source.id;
        // The current primary and its ammo go with the request, and the server's WeaponPicked
        // reply then replaces slot 0.
        pick.primary = slots[0] == null ? 0 : slots[0].weapon.id;
        pick.magazine = slots[0] == null ? 0 : slots[0].magazineAmmo;
        pick.reserve = slots[0] == null ? 0 : slots[0].reserveAmmo;
        session.send(pick);
    }

    private void useHealthKit() {
        // um kit por vida, como o servidor aceita
        if (kitUsed || PlayerProfile.healthKits <= 0 || !player.alive || player.health >= hud.maxHealth) return;
        kitUsed = true;
        Network.UseHealthKit kit = new Network.UseHealthKit();
        // Asks for a heal up to full health.
        kit.heal = hud.maxHealth;
        session.send(kit);
        // With a logged-in account the count is corrected later from the account server's reply in
        // update; offline it drops locally at once.
        if (game.accountClient != null && game.accountClient.loggedIn()) {
            game.accountClient.send(new AccountNetwork.UseHealthKit());
        } else {
            PlayerProfile.healthKits--;
        }
    }

    // ===== menus: pausa, placar, chat =====

    private void openPause() {
        // At most one pause popup; a second call does nothing.
        if (pausePopup != null) return;
        Widget popup = pausePopup = pushPopup("Option/BG", "Option/Popup");
        Widget content = popup.children.get(1);
        content.setTextOf("Title", Texts.resolve("TXT_PAUSE"));
        // Actions and labels are built in matching order, so button i runs actions[i] and shows
        // names[i].
        Array<Runnable> actions = Array.with(this::closePause, this::ensureDialog);
        Array<String> names = Array.with(Localizer.localize("CONTINUAR", "RESUME"), Localizer.localize("MIRA", "CROSSHAIR"));
        if (touch != null) {
            actions.add(() -> showCustomizer(touch, null));
            names.add(Localizer.localize("CONTROLES", "CONTROLS"));
        }
        actions.add(this::leave);
        names.add(Localizer.localize("SAIR DA PARTIDA", "LEAVE MATCH"));
        for (int i = 0; i < actions.size; i++) {
            Widget button = setClickAction(addNodeUnder("Option/CustomLayout", content), actions.get(i));
            // Buttons are stacked 60 apart, starting at y 80.
            button.setAnchor(254, 80 + i * 60);
            button.setTextOf("Title", names.get(i));
        }
        // Frees the mouse so the menu can be clicked; update captures it again once play resumes.
        Gdx.input.setCursorCatched(false);
        playSound("sfx_igm_pause");
    }

    private void closePause() {
        Widget popup = pausePopup;
        // The field is cleared before hiding, so openPause's guard lets the menu open again right
        // away.
        pausePopup = null;
        hidePopup(popup, null);
    }

    private void leave() {
        // Closes the session first, then openScreen(null) returns to the menus.
        session.close();
        game.openScreen(null);
    }

    private void showScore(boolean show) {
        // Does nothing when the popup is already in the asked state, so holding the key never
        // stacks popups.
        if (show == (scorePopup != null)) return;
        if (show) {
            scorePopup = pushPopup("ScoreUI/BG", "ScoreUI/Dialog");
            Widget dialog = scorePopup.children.get(1);
            // Once the result countdown is running, the table shows the outcome instead of the
            // time left; clicking a row opens that player's profile.
            fillScoreTable(view, dialog, session, p -> profilePopup.openByNick(p.name, null), resultTimer >= 0);
            setClickAction(addNodeUnder("ScoreUI/Close", dialog), () -> showScore(false));
        } else {
            Widget popup = scorePopup;
            scorePopup = null;
            hidePopup(popup, null);
        }
    }

    private void openChat() {
        if (chatField != null) return;
        hud.setChatOpen(true);
        // The idle label is kept so closeChat can restore it.
        chatLabel = hud.chatInput.findChild("Text").textOverride;
        chatField = addItem(hud.chatInput, "");
        chatField.maxLength = 80;
        // Enter sends and closes through closeChat.
        chatField.onEnter = this::closeChat;
        setSelected(chatField);
    }

    private void closeChat() {
        // Blank or whitespace-only text is not sent.
        String text = chatField.getText().trim();
        if (!text.isEmpty()) {
            Network.ChatMessage chat = new Network.ChatMessage();
            chat.playerId = session.myId;
            chat.text = text;
            session.send(chat);
        }
        removeItem(chatField);
        chatField = null;
        Widget caret = hud.chatInput.findChild("Caret");
        // Removes the caret left under the input, if any.
        if (caret != null) caret.removeFromParent();
        hud.setChatOpen(false);
        hud.chatInput.setTextOf("Text", chatLabel);
        // Re-arms the click that opens chat, so the next click starts a new message.
        setClickAction(hud.chatInput, this::openChat);
    }

    @Override
    protected boolean onKeyDown(int keycode) {
        // Escape works down a chain: chat, then scoreboard, then pause; other popups are left to
        // the base screen by returning false, and only with none open does it open the pause menu.
        if (keycode == Keys.ESCAPE) {
            if (chatField != null) {
                // Emptying the text first makes closeChat send nothing, so Escape discards the
                // message.
                chatField.setText("");
                closeChat();
            } else if (scorePopup != null) showScore(false);
            else if (pausePopup != null) closePause();
            else if (hasPopups()) return false;
            else openPause();
            return true;
        }
        return false;
    }

    @Override
    protected InputProcessor createInputFallback() {
        // Null without touch controls.
        return touch;
    }

    // ===== mensagens do servidor =====

    private void addRemote(Network.PlayerInfo info) {
        // Ignores the local player and ids already present, so repeated PlayerInfo or MatchStart
        // lists create no duplicates.
        if (info.id == session.myId || remotes.containsKey(info.id)) return;
        remotes.put(info.id, new RemotePlayer(info, world));
    }

    /** Aplica uma mensagem; devolve false quando a tela foi trocada. */
    private boolean handle(Object msg) {
        // Any false return stops update from draining the queue and from running the rest of the
        // frame.
        if (msg == GameClient.DISCONNECTED || msg instanceof Network.RoomClosed) {
            game.openScreen(msg instanceof Network.RoomClosed
                    ? Localizer.localize("O dono fechou a sala.", "The room owner closed the room.")
                    : Texts.resolve("TXT_LOBBY_DISCONNECTED"));
            return false;
        } else if (msg instanceof Network.Kicked) {
            game.openScreen(((Network.Kicked) msg).reason);
            return false;
        } else if (msg instanceof Network.MatchStart) {
            // A new MatchStart replaces this screen with the loading screen and frees this one at
            // once.
            game.setScreen(new MatchLoadingScreen(game, session, (Network.MatchStart) msg));
            dispose();
            return false;
        } else if (msg instanceof Network.Snapshot) {
            // Resets the time without snapshots that update uses to switch to TCP.
            sinceSnapshot = 0;
            Network.PlayerState[] states = ((Network.Snapshot) msg).players;
            for (int i = 0; states != null && i < states.length; i++) {
                Network.PlayerState s = states[i];
                if (s.id == session.myId) {
                    player.health = s.health;
                    // Body and head armor are shown as one value; maxArmor only grows until the
                    // next spawn sets it.
                    player.armor = s.armor + s.headArmor;
                    player.maxArmor = Math.max(player.maxArmor, player.armor);
                    hud.hpRegenActive = s.regen;
                } else {
                    RemotePlayer r = remotes.get(s.id);
                    // Snapshots for ids without a RemotePlayer are ignored.
                    if (r != null) r.applyState(s);
                }
            }
        } else if (msg instanceof Network.PlayerSpawn) {
            Network.PlayerSpawn spawn = (Network.PlayerSpawn) msg;
            if (spawn.id == session.myId) {
                // --pos: the first spawn is at the given place and view; the host's server places the player there too.
                float[] pos = MainGame.startPosition;
                // startPosition holds x, y, z, yaw and pitch and is used for one spawn only.
                MainGame.startPosition = null;
                if (pos != null && game.gameServer != null) game.gameServer.placeForTest(spawn.id, pos[0], pos[1], pos[2]);
                player.spawn(pos != null ? tmp.set(pos[0], pos[1], pos[2]) : tmp.set(spawn.x, spawn.y, spawn.z), pos != null ? pos[3] : spawn.yaw);
                if (pos != null) player.pitch = pos[4];
                player.health = spawn.health;
                player.armor = player.maxArmor = spawn.armor + spawn.headArmor;
                gunView.hidden = false;
                hud.clearTransient();
                hud.spectatedPlayer = null;
                // The slots are rebuilt for the new life, which is where a bag change from
                // selectBag takes effect.
                buildSlots();
                // Clearing the field makes selectSlot skip cancelling a reload on the previous
                // life's weapon.
                weaponState = null;
                Weapon kept = spawn.keptWeapon > 0 ? Weapon.getById(spawn.keptWeapon) : null;
                // The kept weapon replaces the primary only when the id resolves to a weapon with
                // that exact id.
                if (kept != null && kept.id == spawn.keptWeapon) slots[0] = new WeaponState(kept);
                // The spawn weapon is announced, unlike the constructor's selection.
                selectSlot(Network.meleeOnly(matchStart.mode) || slots[0] == null ? 2 : 0, true);
            } else {
                RemotePlayer r = remotes.get(spawn.id);
                if (r != null) {
                    r.snapTo(spawn.x, spawn.y, spawn.z, spawn.yaw);
                    r.health = spawn.health;
                }
            }
        } else if (msg instanceof Network.PlayerKilled) {
            Network.PlayerKilled pk = (Network.PlayerKilled) msg;
            hud.onPlayerKilled(pk, sound);
            hud.onKillScored(pk, sound);
            if (pk.victimId == session.myId) {
                player.alive = false;
                player.health = 0;
                aiming = false;
                hud.showDeathLog(pk.killerId, pk.weapon, pk.killerHealth, pk.killerArmor, pk.killerMaxArmor);
                hud.rebuildWeaponBag();
                // The spectator camera waits a while before it starts switching targets.
                spectator.resetSwitchTimer();
            } else {
                RemotePlayer victim = remotes.get(pk.victimId);
                if (victim != null) {
                    RemotePlayer killer = remotes.get(pk.killerId);
                    // The knockback source is the local player, the killer's RemotePlayer, or null
                    // when the killer is unknown.
                    Vector3 from = pk.killerId == session.myId ? player.getPosition() : killer != null ? killer.getPosition() : null;
                    victim.knockback(from, Weapon.getById(pk.weapon).ragdollForceRatio, pk.headshot);
                }
            }
        } else if (msg instanceof Network.PlayerDamaged) {
            Network.PlayerDamaged pd = (Network.PlayerDamaged) msg;
            if (pd.targetId == session.myId) {
                player.health = pd.health;
                player.armor = pd.armor + pd.headArmor;
                // The attacker lookup yields null when the attacker is not a known remote.
                hud.onDamaged(remotes.get(pd.attackerId));
            } else {
                RemotePlayer r = remotes.get(pd.targetId);
                if (r != null) r.health = pd.health;
                // A hit that this player caused on someone else flashes the crosshair.
                if (pd.attackerId == session.myId) hud.triggerCrosshairFlash();
            }
        } else if (msg instanceof Network.ShotFired) {
            Network.ShotFired shot = (Network.ShotFired) msg;
            // The local player's echoed shots find no RemotePlayer, so only others' shots are
            // drawn here.
            RemotePlayer r = remotes.get(shot.playerId);
            Weapon w = Weapon.getById(shot.weapon);
            if (r != null) {
                r.trail.initFire();
                Vector3 origin = tmp.set(shot.ox, shot.oy, shot.oz);
                // The beam starts at the remote's muzzle when it can be found, otherwise at the
                // shot origin; the raycast puts the end point in tmp2.
                Vector3 start = r.getMuzzlePoint(tmp3) ? tmp3 : origin;
                world.raycast(origin, new Vector3(shot.dx, shot.dy, shot.dz).nor(), 300f, tmp2);
                beams.addBeam(start, tmp2, w.bulletSpeed, 0.03f, 3f, false,
                        world.hasHit() ? world.getHitNormal(new Vector3()) : null, -1, world.getHitId());
                if (sound != null && w.sound != null) sound.playSpatial(w.sound, origin, camera, 1f);
            }
        } else if (msg instanceof Network.PlayerAction) {
            Network.PlayerAction action = (Network.PlayerAction) msg;
            RemotePlayer r = remotes.get(action.playerId);
            // ACTION_RELOAD starts a reload; every other action type plays a melee swing, heavy
            // only for ACTION_MELEE_HEAVY.
            if (r != null && action.type == Network.ACTION_RELOAD) r.startReload();
            else if (r != null) r.startAttack(action.type == Network.ACTION_MELEE_HEAVY, action.combo);
        } else if (msg instanceof Network.GrenadeThrow) {
            Network.GrenadeThrow g = (Network.GrenadeThrow) msg;
            RemotePlayer r = remotes.get(g.playerId);
            if (r != null) r.throwGrenade();
            grenades.spawn(g.playerId, false, tmp.set(g.x, g.y, g.z), tmp2.set(g.dx, g.dy, g.dz));
        } else if (msg instanceof Network.GrenadeExplode) {
            Network.GrenadeExplode g = (Network.GrenadeExplode) msg;
            grenades.removeTrailById(g.playerId, tmp);
            explode(tmp.set(g.x, g.y, g.z));
        } else if (msg instanceof Network.ChangeWeapon) {
            Network.ChangeWeapon change = (Network.ChangeWeapon) msg;
            RemotePlayer r = remotes.get(change.playerId);
            if (r != null) r.setWeapon(Weapon.getById(change.weapon));
        } else if (msg instanceof Network.WeaponDrop) {
            drops.spawn((Network.WeaponDrop) msg);
        } else if (msg instanceof Network.WeaponDropRemoved) {
            drops.remove(((Network.WeaponDropRemoved) msg).id);
        } else if (msg instanceof Network.WeaponPicked) {
            Network.WeaponPicked picked = (Network.WeaponPicked) msg;
            // A picked weapon replaces the primary with the ammo the server reports, and is put in
            // hand.
            WeaponState state = new WeaponState(Weapon.getById(picked.weapon));
            state.magazineAmmo = picked.magazine;
            state.reserveAmmo = picked.reserve;
            slots[0] = state;
            selectSlot(0, true);
        } else if (msg instanceof Network.StarDrop) {
            Network.StarDrop star = (Network.StarDrop) msg;
            stars.put(star.id, new Vector3(star.x, star.y, star.z));
        } else if (msg instanceof Network.StarPicked) {
            Network.StarPicked star = (Network.StarPicked) msg;
            stars.remove(star.id);
            if (star.playerId == session.myId) playSound("sfx_menu_cash_reward");
        } else if (msg instanceof Network.ScoreUpdate) {
            hud.onScoreUpdate((Network.ScoreUpdate) msg);
        } else if (msg instanceof Network.BombState) {
            if (bomb != null) bomb.update((Network.BombState) msg, player.getPosition());
        } else if (msg instanceof Network.MatchEnd) {
            Network.MatchEnd end = (Network.MatchEnd) msg;
            hud.showMatchResult(end.winner);
            // Only the reward entry for this player is loaded into the session.
            for (int i = 0; end.rewards != null && i < end.rewards.length; i++) {
                if (end.rewards[i].playerId == session.myId) session.rewards.load(end.rewards[i]);
            }
            // Starts the countdown that update uses to open the ResultScreen.
            resultTimer = GameServer.RESULT_DELAY;
            // Refreshes each remote from the session's player table, keeping the current info when
            // it has no entry.
            for (RemotePlayer r : remotes.values()) r.syncInfo(infoOf(r.info.id, r.info));
        } else if (msg instanceof Network.ChatMessage) {
            Network.ChatMessage chat = (Network.ChatMessage) msg;
            hud.addChatMessage(chat.playerId, chat.text);
        } else if (msg instanceof Network.PlayerInfo) {
            Network.PlayerInfo info = (Network.PlayerInfo) msg;
            RemotePlayer r = remotes.get(info.id);
            if (r != null) r.syncInfo(info);
            else addRemote(info);
            // The join notice appears only when the session marks the player as newly joined.
            if (session.newPlayer && info.id != session.myId) {
                hud.addSystemMessage(Network.displayName(info) + Localizer.localize(" entrou", " joined"));
            }
        } else if (msg instanceof Network.PlayerLeft) {
            // The RemotePlayer is removed before it is freed, so nothing in the frame can still
            // reach it.
            RemotePlayer r = remotes.remove(((Network.PlayerLeft) msg).id);
            if (r != null) r.dispose();
            if (session.leftName != null) hud.addSystemMessage(session.leftName + Localizer.localize(" saiu", " left"));
        } else if (msg instanceof Network.LobbyState) {
            // A lobby update refreshes each remote's info from the session the same way as
            // MatchEnd.
            for (RemotePlayer r : remotes.values()) r.syncInfo(infoOf(r.info.id, r.info));
        } else if (msg instanceof Network.SetPosition) {
            Network.SetPosition pos = (Network.SetPosition) msg;
            player.setPosition(tmp.set(pos.x, pos.y, pos.z));
        }
        return true;
    }

    private Network.PlayerInfo infoOf(int id, Network.PlayerInfo fallback) {
        // Prefers the session's entry for the id and falls back to the given info.
        Network.PlayerInfo info = session.players.get(id);
        return info != null ? info : fallback;
    }

    private void explode(Vector3 position) {
        particles.emit("BombEx", position);
        if (sound != null) sound.playSpatial("sfx_grenade", position, camera, 1f);
    }

    // ===== quadro =====

    @Override
    protected void update(float delta) {
        Object msg;
        // Every queued message is applied before the frame is simulated.
        while ((msg = session.poll()) != null) {
            if (!handle(msg)) return;
        }
        clock += delta;
        // Time without snapshots counts only while alive.
        if (player.alive) sinceSnapshot += delta;
        // Pings every 2 s.
        if ((pingTimer -= delta) <= 0) {
            pingTimer = 2f;
            client.updatePing();
        }
        // After 3 s alive without a snapshot, the client switches to its TCP fallback.
        if (sinceSnapshot > 3f && client.isConnected()) client.useTcpFallback();
        if (game.accountClient != null) {
            // Reward boxes are taken only once the result countdown has started.
            AccountNetwork.MatchBoxes boxes = resultTimer >= 0 ? game.accountClient.takeMatchBoxes() : null;
            if (boxes != null) {
                session.boxes = boxes;
                hud.showRewards(boxes.nicks, boxes.boxes, sound);
            }
            AccountNetwork.UseHealthKitResult kit = game.accountClient.takeHealthKitResult();
            if (kit != null && kit.ok) PlayerProfile.healthKits = kit.left;
        }
        // The countdown is off while negative; once a started countdown drops below 0, the
        // ResultScreen replaces this screen.
        if (resultTimer >= 0 && (resultTimer -= delta) < 0) {
            game.setScreen(new ResultScreen(game, session));
            dispose();
            return;
        }

        // Input and movement are live only while alive, before the match ends, with no popup and
        // with chat closed.
        boolean playing = player.alive && resultTimer < 0 && !hasPopups() && chatField == null;
        player.update(delta, playing);
        world.update(delta, player.physicsStep);
        player.updateCameraPosition(delta);
        // Landing damage, if any, is reported to the server rather than applied here.
        int fall = LocalPlayer.fallDamage(player.landDamage());
        if (fall > 0) {
            Network.FallDamage damage = new Network.FallDamage();
            damage.damage = fall;
            session.send(damage);
        }
        if (playing) readActions();
        // o placar abre enquanto a tecla fica apertada
        boolean scoreKey = chatField == null && Controls.isAnyPressed(Controls.Action.SCOREBOARD);
        // The scoreboard follows the key: pressing opens it, releasing closes it, and scoreHeld
        // takes the new state in the same call.
        if (scoreKey != scoreHeld) showScore(scoreHeld = scoreKey);
        weaponState.tick(delta);
        weaponState.update(delta, player.moving);
        meleeTimer -= delta;
        gunView.setAiming(aiming);
        hud.scopeAiming = aiming && weaponState.weapon.hasScope();
        // Aiming uses the weapon's first zoom FOV if it has one, otherwise the profile FOV.
        camera.fieldOfView = aiming && weaponState.weapon.aimFov.length > 0 ? weaponState.weapon.aimFov[0] : PlayerProfile.fov54;
        // Sensitivity scales with zoom; a 20 degree zoom against a 60 degree base gives 1/3.
        player.aimSensitivity = camera.fieldOfView / PlayerProfile.fov54;
        camera.update();
        gunView.hidden = !player.alive;
        gunView.update(delta, player, weaponState);
        if (bomb != null) {
            // Bomb pickup needs the bomb in hand with fire held.
            bomb.pickupAllowed = weaponState.weapon.isBomb && Controls.isAnyPressed(Controls.Action.FIRE);
            bomb.dropAllowed = true;
            bomb.updateActions(delta, player, playing, touch, null);
            gunView.setBombArmed(bomb.isPlanting());
            // When the bomb is no longer carried, the bomb slot is left for the primary, or the
            // knife without one.
            if (weaponState == bombWeapon && !bomb.isCarryingBomb()) selectSlot(slots[0] != null ? 0 : 2, true);
        }

        // o jogador manda a posicao na taxa do servidor
        if ((sendTimer -= delta) <= 0 && player.alive) {
            // Sends at the server tick rate; a rate of 20 gives one update every 0.05 s.
            sendTimer = 1f / Network.TICK_RATE;
            Network.PlayerUpdate update = new Network.PlayerUpdate();
            update.seq = ++seq;
            update.time = clock;
            Vector3 p = player.getPosition();
            update.x = p.x; update.y = p.y; update.z = p.z;
            update.yaw = player.yaw;
            update.pitch = player.pitch;
            update.crouch = player.crouching;
            update.moving = player.moving;
            update.primary = slots[0] == null ? 0 : slots[0].weapon.id;
            update.primaryMagazine = slots[0] == null ? 0 : slots[0].magazineAmmo;
            update.primaryReserve = slots[0] == null ? 0 : slots[0].reserveAmmo;
            // Sent over UDP, unlike shots and hit claims, which go through the session.
            client.sendUDP(update);
        }

        for (RemotePlayer r : remotes.values()) {
            r.update(delta);
            // A footstep plays at volume 0.6 whenever a remote's step timer fires.
            if (r.effects.advance(delta, r.isSprinting()) && sound != null) {
                sound.playSpatial(FootstepTrigger.getSoundName(), r.getPosition(), camera, 0.6f);
            }
        }
        // Each expiry the renderer reports is sent as a GrenadeExplode under this player's id and
        // exploded locally; bounces only play a sound.
        grenades.update(delta, new GrenadeTrailRenderer.TrailListener() {
            @Override
            public void onExpired(GrenadeTrailRenderer.Trail trail, Vector3 position) {
                Network.GrenadeExplode boom = new Network.GrenadeExplode();
                boom.playerId = session.myId;
                boom.x = position.x; boom.y = position.y; boom.z = position.z;
                session.send(boom);
                explode(position);
            }

            @Override
            public void onBounce(GrenadeTrailRenderer.Trail trail, Vector3 position) {
                if (sound != null) sound.playSpatial("sfx_grenade_bounce", position, camera, 0.5f);
            }
        });
        // The nearest drop in range is shown as the pickup prompt; dead players get none.
        WeaponDrops.Drop drop = player.alive ? drops.nearest(player.getPosition(), GameServer.PICK_RANGE) : null;
        hud.setPickGun(drop == null ? null : drop.weapon);

        Network.PlayerInfo me = session.me();
        spectator.update(delta, player.alive, !hasPopups(), me == null ? 0 : me.team, remotes, camera);
        // The spectated player is shown only while dead.
        hud.spectatedPlayer = player.alive ? null : remotes.get(spectator.getTargetId());
        hud.update(delta, player, weaponState, remotes, client.ping());
        if (touch != null) {
            touch.update(player.alive && resultTimer < 0, !hasPopups(), weaponState.weapon.isMelee, slots[3] != null && grenadesLeft > 0);
        }
        profilePopup.update(delta);
        // On desktop without touch controls, the cursor is captured exactly while playing.
        if (!MainGame.isMobile() && !TouchControls.active) Gdx.input.setCursorCatched(playing);
        // Clears the touch presses at the end of the frame, after every read.
        TouchControls.resetPressed();
    }

    /** Teclas e botoes da partida: troca de arma, tiro, recarga, faca, granada, pegar, kit, chat, placar. */
    private void readActions() {
        if (Controls.isAnyJustPressed(Controls.Action.WEAPON_1)) selectSlot(0, true);
        if (Controls.isAnyJustPressed(Controls.Action.WEAPON_2)) selectSlot(1, true);
        if (Controls.isAnyJustPressed(Controls.Action.MELEE)) selectSlot(2, true);
        // The bomb slot can be picked only while carrying the bomb.
        if (Controls.isAnyJustPressed(Controls.Action.BOMB) && bomb != null && bomb.isCarryingBomb()) selectSlot(4, true);
        if (Controls.isAnyJustPressed(Controls.Action.SWAP_WEAPON)) swapWeapon();
        if (Controls.isAnyJustPressed(Controls.Action.GRENADE)) throwGrenade();
        if (Controls.isAnyJustPressed(Controls.Action.PICKUP)) pickUp();
        if (Controls.isAnyJustPressed(Controls.Action.HEALTH_KIT)) useHealthKit();
        if (Controls.isAnyJustPressed(Controls.Action.CHAT)) {
            // Returns so nothing else is fired or swung in the frame that opens chat.
            openChat();
            return;
        }
        Weapon w = weaponState.weapon;
        if (w.isMelee) {
            // With a melee weapon, the aim key gives a heavy swing and fire (held) a light one.
            boolean heavy = Controls.isAnyJustPressed(Controls.Action.AIM);
            if ((heavy || Controls.isAnyPressed(Controls.Action.FIRE)) && weaponState.canShoot()) melee(heavy);
            return;
        }
        // The bomb and grenade slots take no aim, reload or fire here.
        if (w.isBomb || w.isGrenade) return;
        // Aim toggles; pressing again while aiming turns it off, and weapons without a scope or
        // scope animation never aim.
        if (Controls.isAnyJustPressed(Controls.Action.AIM)) aiming = !aiming && (w.hasScope() || gunView.hasScopeAnim());
        if (Controls.isAnyJustPressed(Controls.Action.RELOAD)) reload();
        // No firing while the draw animation plays.
        if (Controls.isAnyPressed(Controls.Action.FIRE) && !gunView.isDrawing()) {
            if (weaponState.canShoot()) {
                fire();
            } else if (weaponState.magazineAmmo == 0) {
                reload();
            }
        }
    }

    @Override
    protected void onPreDraw(float delta) {
        world.render();
        for (RemotePlayer r : remotes.values()) {
            r.drawTrail(shootEffects, camera, delta);
            // Remotes with a laser sight get a trail in their weapon's laser color.
            if (r.getLaserRay(tmp, tmp2, tmp3)) trails.addTrail(world, tmp, tmp2, tmp3, Weapon.getById(r.info.weapon).laserColor, 0.05f);
        }
        // The local gun's laser starts at the unprojected muzzle point and follows the camera
        // direction.
        if (gunView.unprojectPoint(tmp)) trails.addTrail(world, tmp, camera.position, camera.direction, gunView.getTintColor(), 0);
        trails.render(camera);
        beams.render(camera, delta);
        particles.updateAndRender(camera, delta);
        grenades.render(camera);
        medals.render(stars, camera, delta);
        if (bomb != null) bomb.render(camera);
        // Depth is cleared so the gun model draws over the world and never sinks into walls.
        Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);
        gunView.render(delta);
        hud.drawMarkersInWorld(delta, camera, world, player, remotes);
        hud.drawMinimap(player);
        // No crosshair while dead.
        if (player.alive) hud.drawCrosshair(player, weaponState);
        hud.drawBloodOverlay(camera, delta);
    }

    @Override
    protected void onPostDraw(float delta) {
        // Touch controls and the profile popup draw after the rest of the UI.
        if (touch != null) touch.draw();
        profilePopup.render();
    }

    @Override
    public void show() {
        super.show();
        // Captures the mouse when the screen opens on desktop without touch controls.
        if (!MainGame.isMobile() && !TouchControls.active) Gdx.input.setCursorCatched(true);
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
        // The camera and every view that renders follow the new size.
        camera.viewportWidth = width;
        camera.viewportHeight = height;
        camera.update();
        world.resize(width, height);
        gunView.resize(width, height);
        hud.resize(width, height);
    }

    @Override
    public void dispose() {
        // Frees the mouse first, then the remotes and effects, with the player and world last.
        Gdx.input.setCursorCatched(false);
        for (RemotePlayer r : remotes.values()) r.dispose();
        remotes.clear();
        if (bomb != null) bomb.dispose();
        drops.dispose();
        grenades.dispose();
        medals.dispose();
        particles.dispose();
        beams.dispose();
        impacts.dispose();
        trails.dispose();
        shootEffects.dispose();
        gunView.dispose();
        hud.dispose();
        profilePopup.dispose();
        player.dispose();
        world.dispose();
    }
}
