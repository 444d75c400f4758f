/*
 * Builds and drives the in-match HUD of a libGDX game out of a tree of Widget nodes. The
 * constructor creates one widget layer per HUD area from UI config elements under hudRoot, and
 * hides the ones that only appear on events. Network and game events (onPlayerKilled,
 * onKillScored, onDamaged, showDeathLog, onScoreUpdate, showRewards and others) only set widget
 * contents, queues and countdown timers. update(...) is then called once per frame to advance
 * those timers, refresh the bars, ammo and clock text, pop the kill-streak and sound queues, and
 * fade logs. The draw methods open and close their own SpriteBatch pass on the screen's batch.
 * drawMarkersInWorld fills the marker pool that drawMinimap reads, so it should run first in a
 * frame.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.IntFloatMap;
import com.badlogic.gdx.utils.IntIntMap;
import com.badlogic.gdx.utils.IntMap;
import com.bravobex.game.net.GameServer;
import com.bravobex.game.net.Network;
import com.bravobex.game.net.Session;

import java.util.function.IntConsumer;

/**
 * In-game HUD built from the UI element tree.
 */
public class InGameHud implements Disposable {
    /**
     * Supplies the SpriteBatch, camera, design resolution, fonts, sprite atlases and uiConfig
     * elements that every create and draw call in this class depends on.
     */
    private final HudRenderer screen;
    private final Widget hudRoot;
    private final Session session;
    private final Network.MatchStart matchStart;
    /**
     * Match clock in seconds. update counts it down without going below zero, and onScoreUpdate
     * overwrites it with the server value.
     */
    private float timeLeft;

    // Root layers
    private final Widget namesRoot;
    /**
     * Kept visible only when the minimap for the match map loaded; drawMinimap makes the same
     * check before drawing.
     */
    private final Widget minimapRoot;
    private final MiniMap minimap;
    /**
     * Score panel holding Score1/Score2, Text1/Text2, Round, MatchTime and the Team11..Team25
     * status slots that refreshScore, update and updateTeamSlots write into.
     */
    private final Widget matchResultRoot;
    private final Widget healthRoot;
    private final Widget hpBar;
    private final Widget acBar;
    private final Widget switchWeaponRoot;
    private final Widget switchWeaponElement;

    // Weapon/ammo elements
    private final Widget gunIcon;

    /**
     * Built from the NewWaveBar element; update shows it only while the local player is alive and
     * reloading, and sets its Slider width to the reload progress.
     */
    private final Widget reloadBar; // reload

    // Cached values
    private int lastSeconds = -1;

    // Dynamic elements (created at runtime)
    private Widget roundIcon;
    /**
     * Once created it is never reset to null, so showRewards can build the congratulation screen
     * at most once per HUD.
     */
    private Widget congratText;
    private Widget centerMessage;
    private Widget largeMatchText;
    /**
     * Holds at most one death panel: showDeathLog removes the previous one, while clearDeathLog
     * and clearTransient detach it before hiding it.
     */
    private Widget deathLogRoot;

    // Log
    private final Widget logRoot;            // Log element (widget kill log)
    /**
     * Null on touch layouts. updateChatList and addWrappedChat use that null (or isTouchDevice) to
     * choose between the touch and desktop chat layouts.
     */
    private final Widget chatBox;            // Chat background rect (desktop only)
    private final Widget chatPanel;          // Chat text container
    private final Widget killStreakRoot;
    private final Widget matchTextMedium;    // DOUBLE KILL / HEADSHOT
    private final Widget rampageRoot;
    private final Widget matchTextTop;
    private final Widget warningText;        // SEM MUNICAO / RECARREGUE [R]
    public final Widget pauseRoot;
    public final Widget scoreRoot;
    public final Widget chatInput;
    private final Widget pickGunRoot;
    private final Widget pickGunStars;
    private final Widget infoRoot;
    /**
     * Non-null while the loadout bag is on screen. On desktop, updateChatList slides the chat
     * panel by 151 pixels while it is set.
     */
    private Widget weaponBag;
    public final Widget hpRegenRoot;
    private final Widget hpRegenLabel;

    /**
     * Kill-feed lines. Each lives 6 seconds, and addLogText drops the oldest once there are more
     * than 6.
     */
    private final Array<LogEntry> logEntries = new Array<>();
    /**
     * Chat lines. Each stays on its own for 12 seconds, and at most 40 are kept; the oldest is
     * removed from the panel first.
     */
    private final Array<LogEntry> chatEntries = new Array<>();
    final static Color colorOrange = Color.valueOf("ff9000");
    private final static Color colorRed = Color.valueOf("ed1a4c");
    private final static Color colorGreen = Color.valueOf("41ec1a");

    /**
     * Pairs a widget with its remaining lifetime in seconds. The update code sets opacity to
     * min(1, timeLeft), so only the final second fades out.
     */
    private static class LogEntry {
        final Widget view;
        float timeLeft;
        LogEntry(Widget view, float timeLeft) {
            this.view = view;
            this.timeLeft = timeLeft;
        }
    }

    /**
     * Indexed by streak count minus one. playKillSound and onPlayerKilled cap the count at 9, so
     * counts 1..9 map exactly onto these nine names.
     */
    private static final String[] killStreakSounds = {
        "sfx_x1_perfect", "sfx_x2_doublekill", "sfx_x3_killingspree",
        "sfx_x4_multikill", "sfx_x5_dominating", "sfx_x6_unstoppable",
        "sfx_x7_holyshit", "sfx_x8_monsterkill", "sfx_x9_godlike"
    };

    /**
     * Indexed by killStreak - 2, so streaks 2, 3 and 4 give DOUBLE KILL, KILLING SPREE and MULTI
     * KILL; registerKill guards the range.
     */
    private static final String[] multiKillTexts = {"DOUBLE KILL", "KILLING SPREE", "MULTI KILL"};
    private final static Color colorDanger = Color.valueOf("ed1a4c");
    /**
     * Child names in the rampage element. showRampage shows only the entry at min(streak, 9) - 5,
     * so streak 5 picks StreakX5 and any streak of 9 or more picks StreakX9.
     */
    private static final String[] rampageFrames = {
        "StreakX5", "StreakX6", "StreakX7", "StreakX8", "StreakX9"
    };
    // Span colours for the <n> markup tags
    private static final Color[] rampageColors = {
        null, // default
        Color.valueOf("39d1e8"),
        Color.valueOf("d23725"),
        Color.valueOf("faff48"),
        PlayerNameText.accentColor
    };
    /**
     * One static scratch layout shared by wrapIndex and addWrappedChat for measuring text width.
     * Every setText call overwrites the previous measurement.
     */
    private final static GlyphLayout glyphLayout = new GlyphLayout();
    /**
     * The four loadout slot elements. rebuildWeaponBag gives even slots 242-pixel icon boxes and
     * odd slots 160, and only the first two slots can show upgrade stars.
     */
    private static final String[] weaponSlotNames = {
        "InGameUI/WeaponSlot1", "InGameUI/WeaponSlot2",
        "InGameUI/WeaponSlot3", "InGameUI/WeaponSlot4"
    };
    /**
     * The gun currently shown in the pick-up prompt. It lets setPickGun skip rebuilding the icon
     * and text when the same gun is offered again.
     */
    private Weapon currentPickGun;

    /**
     * Copy of the local player's health made each update; below 30 it makes drawBloodOverlay
     * pulse.
     */
    private int overlayHealth = 100;
    /**
     * Set to 3 seconds on every hit. drawBloodOverlay uses timer / 3 as opacity, so a fresh hit
     * starts fully opaque and fades linearly.
     */
    private float damageFlashTimer;

    /**
     * Name-label colour for teammates; enemyTint is used for everyone else, including all other
     * players in free-for-all.
     */
    private static final Color allyTint = new Color(0f, 230 / 255f, 48 / 255f, 1f);
    private static final Color enemyTint = new Color(1f, 0f, 0f, 1f);
    // Names: per-player pool of labels
    private final Array<Widget> namesLabels = new Array<>();

    // Minimap markers
    private final Array<MiniMap.MapIcon> markers = new Array<>();
    /**
     * How many pooled markers were filled this frame. The markers array only grows, and entries
     * past this count are stale and ignored by drawMinimap.
     */
    private int markerCount;

    // Reusable vectors for projection/raycast
    private final Vector3 tmpPosition = new Vector3();
    /**
     * Scratch vector reused three ways per player: as the camera-to-head vector for distance, then
     * scaled into the unit ray direction for the raycast, then as the camera-to-label vector for
     * the behind-camera test.
     */
    private final Vector3 tmpDirection = new Vector3();
    private final ShapeRenderer shapeRenderer = new ShapeRenderer();

    // Overlays
    private Texture scopeTexture;
    private TextureRegion scopeRegion;
    /**
     * Set when the scope image file is missing, so loadScope stops probing the file system every
     * frame.
     */
    private boolean scopeLoadFailed;
    public boolean scopeAiming;
    public boolean altFocus;
    /**
     * Set to 0.15 seconds by triggerCrosshairFlash and lowered each update without a floor.
     * drawCrosshair draws the red hit cross only while it is positive.
     */
    private float crosshairFlash;

    // Blood overlay
    private Texture bloodTexture;
    /**
     * Set before the load attempt, so the blood texture is looked for only once even when the file
     * does not exist.
     */
    private boolean bloodLoaded;
    /**
     * Phase of the low-health pulse in radians; update advances it by delta and wraps it at 2π.
     */
    private float pulseAngle;

    /**
     * Name of the gun whose icon is currently built. The icon widget is cleared and rebuilt only
     * when the name changes.
     */
    private String lastGunName;

    // Round icon fade
    private float roundIconTimer;

    // Pick gun / weapon bag
    public Runnable pickListener;
    /**
     * Receives the bag index, 0 or 1, from the two bag buttons wired up in rebuildWeaponBag.
     */
    public IntConsumer slotListener;

    // SFX queue
    private final Array<String> sfxQueue = new Array<>();
    /**
     * Parallel to sfxQueue by index: entry i is the remaining delay of sound i, and both entries
     * are removed together.
     */
    private final FloatArray sfxDelays = new FloatArray();
    private SoundBank menuSounds;

    // Congrats rewards
    private final Array<Widget> rewardSlots = new Array<>();
    /**
     * Next reward slot to reveal. A value equal to rewardSlots.size means the reveal is finished
     * or was stopped by hideResults.
     */
    private int rewardIndex;
    private float rewardTimer;

    // Kill streak
    private final Array<String[]> pendingStreaks = new Array<>();
    /**
     * Remaining display time of the current streak card. Zero or less means no card is running, so
     * queueKillStreak can show the new card at once.
     */
    private float killStreakTimer;
    /**
     * Time the glow layer stays at full opacity before updateKillStreak starts its exponential
     * fade.
     */
    private float killStreakEffectTimer;
    /**
     * Tracks whether killStreakRoot was opened with show(). Chained cards then skip show(), and
     * hide() runs only when the queue finally empties.
     */
    private boolean killStreakActive;
    /**
     * Kill count per player id as seen in the kill feed. onPlayerKilled resets a player's entry
     * when that player dies and increments the killer's entry.
     */
    private final IntIntMap killCounts = new IntIntMap();
    /**
     * How long the rampage banner holds at full opacity before update fades it.
     */
    private float rampageTimer;

    // Center message
    private float centerMessageTimer;
    /**
     * Last SoundBank handed in with a kill event. Queued sounds and streak-card sounds are
     * silently skipped until one has been supplied.
     */
    private SoundBank soundPlayer;
    /**
     * The local player's kills since their last death. showDeathLog and resetKillStreak reset it,
     * and registerKill also feeds it into session.bestStreak.
     */
    private int killStreak;
    /**
     * Seconds left on the death panel countdown: 8 in round modes, 5 otherwise, clamped at zero by
     * update.
     */
    private float deathLogTimer;
    public boolean femaleVoice;

    final IntMap<RemotePlayer> playerStates = new IntMap<>();

    // Match score (updated by server)
    private int team1Score, team2Score;
    // Last attacker, for the damage direction indicator
    private RemotePlayer attacker;

    // Match result
    private Widget resultBackground;
    private Widget resultIcon;

    // Chat
    private boolean chatOpen;
    /**
     * Scratch list rebuilt on every drawMinimap call from extraMarkers plus the live entries of
     * the marker pool.
     */
    private final Array<MiniMap.MapIcon> drawMarkers = new Array<>();
    /**
     * Markers added by addMarker. They are drawn on every minimap frame in addition to the
     * per-frame player markers.
     */
    private final Array<MiniMap.MapIcon> extraMarkers = new Array<>();

    /**
     * Extra multiplier applied to the crosshair spread after the 0.8 base factor.
     */
    public float spreadScale = 1f;
    /**
     * Id of the player whose floating name gets a " [C4]" suffix; -1 matches no player.
     */
    int c4PlayerId = -1;
    private float chatOffset; // animated pixels the chat is currently shifted

    // Public fields
    public boolean hpRegenActive;
    /**
     * Denominator for the local player's HP bar; a spectated player's maximum is computed
     * separately in update.
     */
    public int maxHealth = 100;

    // Blood overlay state
    private float bloodAngle;
    /**
     * Lifetime of the directional damage indicator, 3 seconds. onDamaged accepts a new attacker
     * only after it has run out.
     */
    private float bloodTimer;
    /**
     * Recomputed each update. It is true only while the stored attacker is still present in the
     * players map.
     */
    private boolean bloodVisible;
    /**
     * Used for the HP/AC bars and the gun icon only when the local player is dead and this player
     * is alive.
     */
    public RemotePlayer spectatedPlayer;




    /**
     * Creates every fixed HUD widget in layer order, hides those that only appear on events, then
     * calls resize and refreshScore so the score panel has content before the first update. The
     * matchStart argument must carry the map, mode, limits and initial clock.
     */
    public InGameHud(HudRenderer screen, Widget hudRoot, Session session, Network.MatchStart matchStart) {
        this.screen = screen;
        this.hudRoot = hudRoot;
        this.session = session;
        this.matchStart = matchStart;
        // A positive remaining time from the server is used as is; otherwise the clock starts at
        // the full limit, e.g. timeLeft 0 and timeLimit 600 gives 600.
        this.timeLeft = matchStart.timeLeft > 0 ? matchStart.timeLeft : matchStart.timeLimit;

        // Layer 1: Player names
        namesRoot = hudRoot.addChild(new Widget(UiScreen.newNode("Names")));
        // Layer 2: Minimap
        minimapRoot = createChild("InGameUI/Minimap", hudRoot);
        minimap = new MiniMap(matchStart.map);
        // When the map has no minimap data the whole minimap layer is hidden, and drawMinimap also
        // returns early.
        minimapRoot.visible = minimap.isLoaded();

        // Layer 2b: Match result
        matchResultRoot = createChild("InGameUI/MatchResult", hudRoot);
        // Hides all six team flags and blanks the team captions until refreshScore fills them.
        String[] teamFlagIds = {"Flag11", "Flag12", "Flag13", "Flag21", "Flag22", "Flag23"};
        for (int i = 0; i < teamFlagIds.length; i++) {
            matchResultRoot.findChild(teamFlagIds[i]).visible = false;
        }
        matchResultRoot.setTextOf("Text1", "");
        matchResultRoot.setTextOf("Text2", "");

        // Layer 3: Health info
        healthRoot = createChild("InGameUI/HealthInfo", hudRoot);
        hpBar = createChild("InGameUI/HPBar", healthRoot);
        acBar = createChild("InGameUI/ACBar", healthRoot);
        // Hides the icon and caption copies inside the armour bar when they exist; findChild can
        // come back empty for an element without them, hence the null check.
        String[] hideElements = {"IMG", "Text"};
        for (int i = 0; i < 2; i++) {
            String e = hideElements[i];
            if (acBar.findChild(e) != null) {
                acBar.findChild(e).visible = false;
            }
        }

        // Layer 4: Health Regen
        hpRegenRoot = createChild("InGameUI/HPRegen", hudRoot);
        // Small caption under the health-kit button showing the bound key in brackets. It is
        // hidden on touch devices, where no key applies.
        hpRegenLabel = hpRegenRoot.addChild(new Widget(UiScreen.newNodeWith(
            "Key", "type", "Text", "font", "Arial",
            "color", "ffffff", "width", "60", "height", "16",
            "alignY", "Bottom", "paddingY", "-14",
            "textAlignX", "Center", "textAlignY", "Middle")));
        hpRegenLabel.textOverride = "[" + Controls.getPrimaryKeyName(Controls.Action.HEALTH_KIT) + "]";
        hpRegenLabel.fontScale = 0.8f;
        hpRegenLabel.visible = !TouchControls.active;
        hpRegenRoot.visible = false;

        // Layer 5: Switch weapon
        switchWeaponRoot = createChild("InGameUI/SwitchWeapon", hudRoot);
        switchWeaponElement = createChild("InGameUI/SwitchWeaponElement", switchWeaponRoot);
        // Places the weapon element inside the switch-weapon area; gunIcon is its GunIMG child,
        // which update refills whenever the gun changes.
        switchWeaponElement.setAnchor(25, 0);
        gunIcon = switchWeaponElement.findChild("GunIMG");

        // Layer 6: Reload
        reloadBar = createChild("InGameUI/NewWaveBar", hudRoot);
        // Moved 110 units off its element position and kept hidden until update sees a reload in
        // progress.
        reloadBar.offsetY = 110;
        reloadBar.visible = false;

        // Layer 7: Log / chat areas.
        // Desktop: fixed chat window (430×158) with a hidden background rect (chatBox).
        // Touch: plain chatPanel, no background.
        logRoot = hudRoot.addChild(new Widget(UiScreen.newNode("Log")));
        // Touch uses a bare chat container. Desktop uses a fixed 430×158 panel anchored
        // bottom-left, whose lines are wrapped to 418 pixels in addWrappedChat.
        if (isTouchDevice()) {
            chatPanel = hudRoot.addChild(new Widget(UiScreen.newNode("Chat")));
            chatBox = null;
        } else {
            chatPanel = hudRoot.addChild(new Widget(UiScreen.newNodeWith(
                "Chat", "width", String.valueOf(430), "height", String.valueOf(158),
                "alignX", "Left", "alignY", "Bottom", "paddingX", "15", "paddingY", String.valueOf(66))));
            // Full-size translucent black rectangle (width and height -1) behind the desktop chat
            // lines; updateChatList shows it only while chat input is open.
            chatBox = chatPanel.addChild(new Widget(UiScreen.newNodeWith(
                "BG", "type", "Rect", "width", "-1", "height", "-1", "color", "000000", "opacity", "45")));
            chatBox.visible = false;
        }

        // Layer 8: Kill streak
        killStreakRoot = createChild("InGameUI/KillStreak", hudRoot);
        killStreakRoot.visible = false;

        // Layer 9: Center messages
        matchTextMedium = createChild("InGameUI/MatchTextMedium", hudRoot);
        matchTextMedium.visible = false;
        rampageRoot = createChild("InGameUI/Rampage", hudRoot);
        rampageRoot.visible = false;
        // Gives the rampage caption the same <n> span palette as the logs, so the coloured player
        // label inserted by showRampage renders in its tag colour.
        Widget rampageText = rampageRoot.findChild("Text");
        rampageText.spanColors = rampageColors;

        // Layer 9b: Top match text
        matchTextTop = createChild("InGameUI/MatchTextTop", hudRoot);
        matchTextTop.visible = false;

        // Layer 9c: Warning text (SEM MUNICAO / RECARREGUE)
        warningText = createChild("InGameUI/WarningText", hudRoot);
        warningText.visible = false;

        // Layer 10: Pause
        pauseRoot = createChild("InGameUI/Pause", hudRoot);

        // Layer 11: Score and chat button
        scoreRoot = createChild("InGameUI/Score", hudRoot);
        chatInput = createChild("InGameUI/Chat", hudRoot);
        // The chat button shows its key binding in brackets only when no touch controls are
        // active.
        String chatText = Texts.resolve("TXT_CHAT");
        if (!TouchControls.active) {
            chatText += " [" + Controls.getPrimaryKeyName(Controls.Action.CHAT) + "]";
        }
        chatInput.setTextOf("Text", chatText);

        // Layer 12: Pick gun prompt
        pickGunRoot = createChild("InGameUI/PickGun", hudRoot);
        pickGunRoot.visible = false;
        // Upgrade stars under the pick-up prompt; setPickGun decides their visibility and count
        // per gun.
        pickGunStars = createChild("UpgradeStar/ListStar", pickGunRoot);
        pickGunStars.setAnchor(20, 50);

        // Layer 13: Info (fps, ping)
        infoRoot = hudRoot.addChild(new Widget(UiScreen.newNodeWith(
            "Info", "type", "Text", "font", "Myriad", "color", "9B9B9B",
            "width", "300", "height", "20", "paddingX", "16", "paddingY", "10", "alignY", "Bottom")));

        // Lays out for the current back-buffer size and fills the score panel once before the
        // first frame.
        resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        refreshScore();
    }

    // ===== Private helpers =====

    private void playKillSound(boolean isHeadshot, boolean isKnifeKill, int streakCount) {
        // Queues the announcer voice lines for one of the local player's kills. A streak line goes
        // out first at 0.1 s, then at most one headshot, knife or plain-kill line. Voice lines are
        // picked at random between two male variants where a pair exists.
        String prefix = femaleVoice ? "female" : "male";
        // The knife line exists only for the male voice, so with the female voice a knife kill
        // falls through to the headshot or plain-kill lines.
        boolean isKnife = isKnifeKill && !femaleVoice;

        // Kill streak voice lines (requires streakCount >= 2)
        if (streakCount >= 2) {
            // The caller caps streakCount at 9, so the index stays within 1..8 and each name keeps
            // a seven-character "sfx_xN_" prefix for substring(7) to strip.
            String streakName = killStreakSounds[streakCount - 1];
            // Convert: "sfx_x3_killingspree" -> "sfx_x3_male_killingspree"
            String suffix = streakName.substring(7);
            queueSound("sfx_x" + streakCount + "_" + prefix + "_" + suffix, 0.1f);
        }

        // With a streak line already queued at 0.1 s, the follow-up waits 2 s so the two voices do
        // not overlap; a single kill uses 0.5 s.
        float headGap = streakCount >= 2 ? 2.0f : 0.5f;
        float killGap = streakCount >= 2 ? 2.0f : 0.5f;

        if (isKnife) {
            queueSound("sfx_male_spycho_show", headGap);
        } else if (isHeadshot) {
            String voice = femaleVoice ? "sfx_female_headshot"
                : (MathUtils.randomBoolean() ? "sfx_male_headshot" : "sfx_male_sudden_death");
            queueSound(voice, headGap);
        } else if (streakCount < 2) {
            String voice = femaleVoice ? "sfx_female_target_down"
                : (MathUtils.randomBoolean() ? "sfx_male_target_down" : "sfx_male_scratch_one");
            queueSound(voice, killGap);
        }
    }

    /**
     * Bound to the first bag button. rebuildWeaponBag wires it up only when slotListener is set,
     * so the listener is present when this runs.
     */
    private void selectFirstBag() {
        slotListener.accept(0);
    }

    private void selectSecondBag() {
        slotListener.accept(1);
    }

    /**
     * Pops the oldest queued card and shows it for 3 seconds with a 0.6-second glow hold. When the
     * queue is empty it resets the timer and hides the root only if a card was showing.
     */
    private void showNextKillStreak() {
        if (pendingStreaks.isEmpty()) {
            killStreakTimer = 0;
            if (killStreakActive) {
                killStreakRoot.hide(null);
            }
            killStreakActive = false;
            return;
        }

        // Removing index 0 keeps cards in arrival order.
        String[] streak = pendingStreaks.removeIndex(0);
        // Runs show() only on the transition from idle, so cards shown back to back do not restart
        // the opening animation.
        if (!killStreakActive) {
            killStreakRoot.show();
        }
        killStreakActive = true;
        killStreakRoot.visible = true;
        killStreakRoot.opacity = 1;

        Widget iconX = killStreakRoot.findChild("IconX");
        Widget iconXEffect = killStreakRoot.findChild("IconXEffect");
        Widget killIcon = killStreakRoot.findChild("Icon");

        // Revenge and assist cards pass a null multiplier icon, which hides both the X icon and
        // its glow.
        boolean hasIconX = streak[0] != null;
        iconXEffect.visible = hasIconX;
        iconX.visible = hasIconX;
        if (hasIconX) {
            iconX.spriteName = streak[0];
            iconXEffect.spriteName = streak[0] + "_GLOW";
        }

        // Each card restarts the glow at full opacity; updateKillStreak holds it for
        // killStreakEffectTimer, then fades it.
        iconXEffect.opacity = 1;
        killStreakEffectTimer = 0.6f;

        killIcon.spriteName = streak[1];
        killIcon.visible = true;
        killIcon.centered = true;

        killStreakRoot.findChild("IconExtend").visible = false;

        killStreakTimer = 3.0f;
        // Also plays the XP gain sound for each card, but only once a SoundBank has been received
        // from a kill event.
        if (soundPlayer != null) {
            soundPlayer.play("sfx_mp_xp_gain");
        }
    }

    /**
     * Adds a card to the queue, dropping it when 5 are already waiting. If no card is on screen it
     * shows at once; otherwise updateKillStreak pops it when the current card's 3 seconds run out.
     */
    private void queueKillStreak(String iconX, String killIcon) {
        if (pendingStreaks.size >= 5) {
            return;
        }
        pendingStreaks.add(new String[]{iconX, killIcon});
        if (killStreakTimer <= 0) {
            showNextKillStreak();
        }
    }

    /**
     * Draws every frame layer of the named atlas animation around (cx, cy), scaled and rotated
     * about that point. For example, a 20×20 frame with offsets (-10, -10) at scale 1 lands at
     * (cx-10, cy-10) with origin (10, 10), centred on the point.
     */
    private static void drawFrame(SpriteBatch batch, SpriteAtlas atlas, String animName,
                                  float cx, float cy, float scale, float rotationDeg) {
        SpriteAtlas.SpriteAnimation anim = atlas.findAnimation(animName);
        // A missing animation draws nothing rather than failing.
        if (anim == null) {
            return;
        }
        for (SpriteAtlas.Frame frame : anim.frames) {
            float fw = frame.region.getRegionWidth();
            float fh = frame.region.getRegionHeight();
            float ox = frame.offsetX;
            // Flips the frame's vertical offset into the batch's y-up space; the negated offsets
            // then become the rotation origin, so rotation pivots on (cx, cy).
            float oy = -(frame.offsetY + fh);
            batch.draw(frame.region,
                cx + ox * scale, cy + oy * scale,
                -ox * scale, -oy * scale,
                fw * scale, fh * scale,
                1, 1, rotationDeg);
        }
    }

    /**
     * At most 4 sounds can wait at once; later requests are dropped rather than delaying earlier
     * ones.
     */
    private void queueSound(String name, float delay) {
        if (sfxQueue.size >= 4) {
            return;
        }
        sfxQueue.add(name);
        sfxDelays.add(delay);
    }

    /**
     * Team modes show the two team scores and short team names, with markup only in clan wars.
     * Free-for-all shows the local player's kills against the other player with the most kills.
     */
    private void refreshScore() {
        boolean teamMode = Network.teams(matchStart.mode);
        Network.PlayerInfo myInfo = session.me();

        if (teamMode) {
            matchResultRoot.setTextOf("Score1", String.valueOf(team1Score));
            matchResultRoot.setTextOf("Score2", String.valueOf(team2Score));
            matchResultRoot.setTextOf("Text1", session.teamShort(1));
            matchResultRoot.setTextOf("Text2", session.teamShort(2));
            matchResultRoot.findChild("Text1").markupEnabled = session.clanWar();
            matchResultRoot.findChild("Text2").markupEnabled = session.clanWar();
        } else {
            Network.PlayerInfo bestEnemy = null;
            for (Network.PlayerInfo pi : session.players.values()) {
                // A strict comparison keeps the first player found on ties. For example, other
                // players with 3, 7 and 7 kills yield the first one with 7.
                if (pi.id != session.myId && (bestEnemy == null || pi.kills > bestEnemy.kills)) {
                    bestEnemy = pi;
                }
            }
            // Before the local player's info exists, both sides fall back to 0 kills.
            int myKills = myInfo != null ? myInfo.kills : 0;
            int enemyKills = bestEnemy != null ? bestEnemy.kills : 0;
            matchResultRoot.setTextOf("Score1", String.valueOf(myKills));
            matchResultRoot.setTextOf("Score2", String.valueOf(enemyKills));
            matchResultRoot.setTextOf("Text1", Localizer.localize("VOCÊ", "YOU"));
            matchResultRoot.setTextOf("Text2", bestEnemy == null ? "" : shortName(Network.displayName(bestEnemy)));
        }

        // The Round field shows the match score limit, not a round counter.
        matchResultRoot.setTextOf("Round", String.valueOf(matchStart.scoreLimit));
    }

    /**
     * Counts a message's timer down and fades it over the final half second. For example, 0.25 s
     * left gives opacity 0.5, and at zero it is hidden. Null or already hidden widgets leave the
     * timer untouched, so each fade ends by itself.
     */
    private static float fadeMessage(Widget msg, float timer, float delta) {
        if (msg == null || !msg.visible) {
            return timer;
        }
        timer -= delta;
        msg.opacity = MathUtils.clamp(timer / 0.5f, 0, 1);
        if (timer <= 0) {
            msg.visible = false;
        }
        return timer;
    }

    /**
     * Returns how many characters of text fit on one line within maxWidth. Whole text that fits
     * returns its full length. Otherwise the end is shortened one character at a time until the
     * prefix fits, and the break moves back to just after the last space when that space lies past
     * the midpoint.
     */
    private static int wrapIndex(BitmapFont font, String text, float maxWidth) {
        int end = text.length();
        glyphLayout.setText(font, text);
        if (glyphLayout.width <= maxWidth) {
            return end;
        }
        // Stops at one character, so the result is at least 1 and the callers' wrapping loops
        // always make progress even when a single glyph is wider than the line.
        while (end > 1) {
            glyphLayout.setText(font, text.substring(0, end));
            if (glyphLayout.width <= maxWidth) {
                break;
            }
            end--;
        }
        // Example: for "hello world foo" where "hello world f" (13 chars) is the longest fit, the
        // last space is at 11, which is more than 13/2, so 12 is returned and "foo" moves to the
        // next line.
        int space = text.lastIndexOf(' ', end);
        if (space > end / 2) {
            return space + 1;
        }
        return Math.max(1, end);
    }

    /**
     * Names longer than 10 characters become their first 9 plus a dot, keeping exactly 10
     * characters; for example a 13-letter name becomes 9 letters and ".".
     */
    private static String shortName(String name) {
        return name.length() > 10 ? name.substring(0, 9).concat(".") : name;
    }

    /**
     * Ages every entry, drops those that expired, then re-stacks the survivors by slot height.
     * Called from update with 20, which puts the oldest line at offset 0 and each newer one 20
     * units above the previous.
     */
    private static void updateLogList(Array<LogEntry> logs, float delta,
                                      float slotH, float height) {
        // Walks backwards so removeIndex does not shift entries that have not been visited yet.
        for (int i = logs.size - 1; i >= 0; i--) {
            LogEntry logEntry = logs.get(i);
            logEntry.timeLeft -= delta;
            logEntry.view.opacity = Math.min(1, logEntry.timeLeft);
            if (logEntry.timeLeft <= 0) {
                logEntry.view.removeFromParent();
                logs.removeIndex(i);
            }
        }
        for (int v = 0; v < logs.size; v++) {
            // Positive slot height stacks from the oldest entry, negative from the newest.
            logs.get(v).view.offsetY = slotH > 0 ? v * slotH : (logs.size - 1 - v) * slotH;
        }
    }

    /**
     * Reveals one reward slot each time the timer runs out, restarting it at 0.5 s. With the first
     * delay of 1 s from showRewards, three slots appear at 1.0, 1.5 and 2.0 s.
     */
    private void updateRewards(float delta) {
        if (rewardIndex >= rewardSlots.size) {
            return;
        }
        rewardTimer -= delta;
        if (rewardTimer > 0) {
            return;
        }

        Widget slot = rewardSlots.get(rewardIndex);
        rewardIndex++;
        slot.visible = true;
        rewardTimer = 0.5f;
        if (menuSounds != null) {
            menuSounds.play("sfx_menu_cash_reward");
        }
    }

    /**
     * Lays out chat lines newest-first and hides old or surplus ones. On desktop it also shows the
     * background while typing and slides the panel for the weapon bag.
     */
    private void updateChatList(float delta) {
        boolean touchLayout = chatBox == null;
        if (!touchLayout) {
            chatBox.visible = chatOpen;
        }

        // Shift chatPanel while the weapon bag is shown.
        float chatOffsetTarget = 0;
        if (!touchLayout) {
            if (weaponBag != null) chatOffsetTarget = 151;
            // Moves a fraction min(1, 12·delta) of the remaining distance each frame, e.g. 0.2 at
            // 60 fps, so 0 → 151 first steps to 30.2; the next line snaps once within half a
            // pixel.
            chatOffset = MathUtils.lerp(chatOffset, chatOffsetTarget, Math.min(1, 12 * delta));
            if (Math.abs(chatOffset - chatOffsetTarget) < 0.5f) chatOffset = chatOffsetTarget;
            chatPanel.offsetY = -chatOffset;
        }

        // Touch shows 5 lines; desktop shows 6, or 8 while chat input is open.
        int maxVisible = touchLayout ? 5 : chatOpen ? 8 : 6;
        int visibleCount = 0;

        for (int i = chatEntries.size - 1; i >= 0; i--) {
            LogEntry chat = chatEntries.get(i);
            chat.timeLeft -= delta;
            // While chat is open, expired lines stay visible and fully opaque; otherwise only
            // unexpired lines show, fading in their final second.
            boolean visible = (chatOpen || chat.timeLeft > 0) && visibleCount < maxVisible;
            chat.view.visible = visible;
            // visibleCount counts from the newest line. On touch, slot n sits at (4-n)·20, from 80
            // down to 0; on desktop at -(n·19+4), so the newest is at -4, the next at -23, and so
            // on.
            if (visible) {
                chat.view.opacity = chatOpen ? 1 : Math.min(1, chat.timeLeft);
                // Touch: 20px slots; desktop: 19px slots.
                chat.view.offsetY = touchLayout ? (4 - visibleCount) * 20 : -(visibleCount * 19 + 4);
                visibleCount++;
            }
        }
    }

    public static boolean isTouchDevice() {
        return TouchControls.active;
    }

    /**
     * Moves to the next queued card once the current card's time expires. After the glow hold,
     * opacity drops by 6·delta of its current value each frame, an exponential fade clamped at 0.
     */
    private void updateKillStreak(float delta) {
        // Timer
        if (killStreakTimer > 0) {
            killStreakTimer -= delta;
            if (killStreakTimer <= 0) {
                showNextKillStreak();
            }
        }

        // Effect fade
        Widget iconXEffect = killStreakRoot.findChild("IconXEffect");
        if (killStreakEffectTimer > 0) {
            killStreakEffectTimer -= delta;
        } else {
            float a = iconXEffect.opacity;
            iconXEffect.opacity = Math.max(0, a - a * 6f * delta);
        }
    }

    /**
     * Hides all ten team slots, then in team modes fills up to five per team in session iteration
     * order. Each slot gets a dead, same-team green or other-team red sprite.
     */
    private void updateTeamSlots(LocalPlayer player, IntMap<RemotePlayer> players) {
        boolean teamMode = Network.teams(matchStart.mode);
        Network.PlayerInfo myInfo = session.me();

        // Hide all 10 team slots
        int[] teamCounts = {0, 0};
        // Slots are named Team + team number + slot index, covering Team11..Team15 and
        // Team21..Team25.
        for (int team = 1; team <= 2; team++) {
            for (int i = 1; i <= 5; i++) {
                matchResultRoot.findChild("Team" + team + i).visible = false;
            }
        }

        // Draw team members into team slots
        if (teamMode) {
            for (Network.PlayerInfo pi : session.players.values()) {
                // Players without team 1 or 2, or beyond a team's fifth slot, get no slot.
                if (pi.team < 1 || pi.team > 2 || teamCounts[pi.team - 1] >= 5) {
                    continue;
                }
                // The local player's liveness comes from the LocalPlayer; a remote player missing
                // from the map counts as dead.
                boolean alive = pi.id == session.myId ? player.alive
                    : (players.get(pi.id) != null && players.get(pi.id).alive);
                int teamIdx = pi.team;
                int slot = ++teamCounts[teamIdx - 1];
                Widget slotWidget = matchResultRoot.findChild("Team" + teamIdx + slot);
                slotWidget.visible = true;
                if (!alive) {
                    slotWidget.spriteName = "F_TEAM_DEAD";
                } else if (myInfo != null && pi.team == myInfo.team) {
                    slotWidget.spriteName = "F_TEAM_GREEN";
                } else {
                    slotWidget.spriteName = "F_TEAM_RED";
                }
            }
        }
    }

    /**
     * Counts down every queued delay and plays each sound that has come due. Delays run from queue
     * time, not one after another, so streak and headshot lines queued together play 0.1 s and 2 s
     * later.
     */
    private void updateSfxQueue(float delta) {
        for (int i = sfxQueue.size - 1; i >= 0; i--) {
            float d = sfxDelays.get(i) - delta;
            sfxDelays.set(i, d);
            if (d > 0) {
                continue;
            }
            // Due sounds are removed even without a SoundBank, so they are dropped rather than
            // kept waiting.
            if (soundPlayer != null) {
                soundPlayer.play(sfxQueue.get(i));
            }
            sfxQueue.removeIndex(i);
            sfxDelays.removeIndex(i);
        }
    }

    /**
     * Stretches the 1920×1080 scope region over the whole design area; it expects an already begun
     * batch and tries loading the scope on first use.
     */
    private void drawScopeOverlay(SpriteBatch batch) {
        // Lazy load
        if (scopeTexture == null) {
            loadScope();
        }
        if (scopeTexture == null) {
            return;
        }
        batch.setColor(Color.WHITE);
        batch.draw(scopeRegion, 0, 0, screen.designWidth, screen.designHeight);
    }

    /**
     * Begins and ends its own batch, so it must not be called inside another begin/end pair.
     * Aiming a scope draws the scope overlay, a scoped weapon shows nothing when not aiming, and
     * other weapons draw the focus crosshair; a recent hit adds a red cross in all three cases
     * while alive.
     */
    public void drawCrosshair(LocalPlayer player, WeaponState weaponState) {
        SpriteAtlas atlas = screen.getAsset("GameUI");
        if (atlas == null) {
            return;
        }

        SpriteBatch sb = screen.batch;
        sb.setProjectionMatrix(screen.camera.combined);
        sb.begin();

        float cx = screen.designWidth / 2f;
        float cy = screen.designHeight / 2f;
        float s = atlas.scale;

        if (player.alive && scopeAiming) {
            // Scoped aim: fullscreen scope overlay plus hit flash
            drawScopeOverlay(sb);
            if (crosshairFlash > 0) {
                sb.setColor(1, 0.15f, 0.15f, 1);
                drawFrame(sb, atlas, "F_INGAME_FOCUS_CROSS", cx, cy, s * 0.8f, 0);
            }
        } else if (player.alive && weaponState.weapon.hasScope()) {
            // Scoped weapon without aiming: only the hit flash
            if (crosshairFlash > 0) {
                sb.setColor(1, 0.15f, 0.15f, 1);
                drawFrame(sb, atlas, "F_INGAME_FOCUS_CROSS", cx, cy, s * 0.8f, 0);
            }
        } else if (player.alive) {
            // Dynamic crosshairs follow the weapon's current spread; static ones use its minimum
            // spread. Both are multiplied by 0.8 and spreadScale.
            float spread = (PlayerProfile.xhairDynamic ? weaponState.getFocusSpread()
                : weaponState.weapon.focusMin) * 0.8f * spreadScale;
            float xhairScale = s * 0.8f;
            FocusRenderer.drawFocus(sb, atlas, screen.whiteRegion, cx, cy, xhairScale, spread, altFocus);
            if (crosshairFlash > 0) {
                sb.setColor(1, 0.15f, 0.15f, 1);
                drawFrame(sb, atlas, "F_INGAME_FOCUS_CROSS", cx, cy, xhairScale, 0);
            }
        }

        // Directional damage indicator drawn even when dead, with alpha bloodTimer/3 (1.5 s left
        // gives 0.5) and rotated toward the attacker by bloodAngle from update.
        if (bloodTimer > 0 && bloodVisible) {
            sb.setColor(1, 1, 1, bloodTimer / 3f);
            drawFrame(sb, atlas, "F_INGAME_BLOOD_INDICATOR", cx, cy, s * 0.55f, bloodAngle);
        }

        // Reset and end
        sb.setColor(Color.WHITE);
        sb.end();
    }

    /**
     * Copies the position into a new icon, so later changes to the caller's vector do not move the
     * marker.
     */
    void addMarker(Vector3 pos, String iconName) {
        MiniMap.MapIcon mapIcon = new MiniMap.MapIcon();
        mapIcon.position.set(pos);
        mapIcon.name = iconName;
        extraMarkers.add(mapIcon);
    }

    /**
     * Draws the markers added by addMarker together with the player markers filled in by
     * drawMarkersInWorld, around the local player's position and yaw.
     */
    public void drawMinimap(LocalPlayer player) {
        if (!minimap.isLoaded()) {
            return;
        }

        drawMarkers.clear();
        drawMarkers.addAll(extraMarkers);
        for (int i = 0; i < markerCount; i++) {
            drawMarkers.add(markers.get(i));
        }

        minimap.draw(screen, minimapRoot, player.getPosition(), player.yaw, drawMarkers);
    }

    /**
     * Full-screen blood overlay. Low health pulses opacity between 0.1 and 0.5, and a recent hit
     * overrides that with timer/3, e.g. 1.5 s left gives 0.5. Nothing is drawn at zero opacity,
     * and the texture loads on first need.
     */
    public void drawBloodOverlay(Camera camera, float delta) {
        float opacity = 0;

        // Low HP pulsing
        if (overlayHealth < 30f) {
            // With health 20 and sin(pulseAngle) = 1 this gives 0.5; with sin = -1 it gives 0.1.
            opacity = MathUtils.sin(pulseAngle) * 0.2f + 0.3f;
        }

        // Taking damage flash
        if (damageFlashTimer > 0) {
            opacity = damageFlashTimer / 3f;
        }

        if (opacity <= 0) {
            return;
        }

        // Lazy load blood texture
        if (!bloodLoaded) {
            // Marking the load as done before the attempt means a missing file is checked only
            // once.
            bloodLoaded = true;
            FileHandle dir = Gdx.files.internal("gwm/Textures/Blood");
            // Without the image the texture stays null and the overlay is never drawn.
            if (dir.child("BloodOverlay.png").exists()) {
                bloodTexture = TextureLoader.loadWithMask(
                    dir.child("BloodOverlay.png"), dir.child("BloodOverlayAlpha.png"), false);
                bloodTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            }
        }

        if (bloodTexture == null) {
            return;
        }

        SpriteBatch sb = screen.batch;
        sb.setProjectionMatrix(screen.camera.combined);
        sb.begin();
        sb.setColor(1, 1, 1, Math.min(1, opacity));
        float w = screen.designWidth;
        float h = screen.designHeight;
        sb.draw(bloodTexture, 0, 0, w, h);
        sb.setColor(Color.WHITE);
        sb.end();
    }

    /**
     * Handles the local side of a kill event. Suicides and falls are ignored. The local player's
     * own kills go through registerKill, plus a revenge card; a kill where the local player
     * assisted queues an assist card for each time the local id appears in the assist list.
     */
    public void onKillScored(Network.PlayerKilled pk, SoundBank sound) {
        if (pk.killerId == pk.victimId || pk.weapon == Network.FALL_WEAPON) {
            return; // suicide or fall: no killstreak
        }
        this.soundPlayer = sound;
        // Also stores the SoundBank for later queued sounds before anything is queued.
        if (pk.killerId == session.myId) {
            Weapon w = Weapon.getById(pk.weapon);
            registerKill(pk.headshot, w.isMelee, w.isGrenade, sound);
            if (pk.revenge) {
                queueKillStreak(null, "F_INGAME_KILL_REVENGE");
            }
        } else if (pk.assists != null) {
            for (int a : pk.assists) {
                if (a == session.myId) {
                    queueKillStreak(null, "F_INGAME_KILL_ASSIST");
                }
            }
        }
    }

    /**
     * Shows the rampage banner for 4 s with the frame for min(streak, 9). For example, streak 7
     * gives index 2, StreakX7. onPlayerKilled only calls it for streaks of 5 or more, which keeps
     * the index at zero or above.
     */
    void showRampage(int killerId, int streak) {
        rampageRoot.visible = true;
        rampageRoot.opacity = 1;
        rampageTimer = 4f;

        int activeIdx = Math.min(streak, 9) - 5; // 0 = X5, 4 = X9
        for (int i = 0; i < rampageFrames.length; i++) {
            Widget frame = rampageRoot.findChild(rampageFrames[i]);
            frame.visible = (i == activeIdx);
            frame.centered = true;
        }

        String name = playerLabel(killerId);
        // The template's "<1>{0}" is replaced as a whole, because playerLabel brings its own <1>
        // or <2> colour tag.
        rampageRoot.findChild("Text").textOverride = Texts.get("TXT_RAMPAGE").replace("<1>{0}", name);
    }

    /**
     * Counts one local kill and updates the session's best streak. It then queues a card with the
     * streak multiplier and kill-type icon, sets or hides the medium text, and queues the voice
     * lines.
     */
    public void registerKill(boolean headshot, boolean melee, boolean grenade, SoundBank sound) {
        killStreak++;
        session.bestStreak = Math.max(session.bestStreak, killStreak);

        // Kill streak iconX
        int idx = Math.min(killStreak, 6);
        this.soundPlayer = sound;
        // Streaks above 6 keep using the X6 multiplier icon.
        String iconX = "F_KILLSTREAK_X" + idx;

        // Weapon kill label
        String killLabel = melee ? "F_INGAME_KILL_KNIFE"
            : grenade ? "F_INGAME_KILL_GRENADE"
            : headshot ? "F_INGAME_KILL_HEADSHOOT" : "F_INGAME_KILL";

        queueKillStreak(iconX, killLabel);

        // Multi-kill text, or HEADSHOT on a first headshot kill
        String text = null;
        // Streak 2 → DOUBLE KILL, 3 → KILLING SPREE, 4 → MULTI KILL, and a first-kill headshot →
        // HEADSHOT; any other case hides the text, including one still fading from an earlier
        // kill.
        if (killStreak >= 2 && killStreak < 5) {
            text = multiKillTexts[killStreak - 2];
        } else if (killStreak == 1 && headshot) {
            text = "HEADSHOT";
        }

        boolean showText = text != null;
        matchTextMedium.visible = showText;
        if (showText) {
            matchTextMedium.opacity = 1;
            matchTextMedium.setTextOf("Text", text);
            matchTextMedium.findChild("Text").colorOverride = colorDanger;
        }

        // Capped at 9 so playKillSound can index killStreakSounds.
        int voiceStreak = Math.min(killStreak, 9);
        playKillSound(headshot, melee, voiceStreak);
    }

    /**
     * Also clears the kill-feed counts for every player, not just the local streak.
     */
    public void resetKillStreak() {
        killStreak = 0;
        killCounts.clear();
    }

    /**
     * Shows the pick-up prompt for a gun, or hides it for null. Visibility is updated on every
     * call, but the icon, name and stars are rebuilt only when the gun changes.
     */
    public void setPickGun(Weapon gun) {
        pickGunRoot.visible = gun != null;
        if (gun == currentPickGun) {
            return;
        }
        currentPickGun = gun;
        if (gun == null) {
            return;
        }
        Widget img = pickGunRoot.findChild("IMG");
        img.children.clear();
        addIcon(img, gun.sprite, gun.frame, 150, 42);
        pickGunRoot.setTextOf("Text", gun.name);
        // Stars show only for guns that support upgrades and have a level above zero.
        pickGunStars.visible = StarRatings.hasUpgrades(gun) && gun.level > 0;
        StarRatings.setSmallStars(pickGunStars, gun.level);
        pickGunRoot.setTextOf("Level", Controls.getKeyTag(Controls.Action.PICKUP)
            + Texts.resolve("TXT_ACTION_PICK_GUN"));
        // An unset pickListener leaves any previously assigned click handler in place.
        if (pickListener != null) {
            pickGunRoot.onClick = pickListener;
        }
    }

    /**
     * System messages use colour tag 3 for the sender and the plain word for width measurement.
     */
    public void addSystemMessage(String msg) {
        addWrappedChat("<3>SYSTEM", "SYSTEM", msg);
    }

    public void addChatMessage(int playerId, String text) {
        addWrappedChat(playerLabel(playerId), session.name(playerId), text);
    }

    /**
     * Splits a message into chat lines. Touch uses 245-pixel lines that put the sender only on the
     * first line. Desktop uses 418-pixel lines, where the first line is shortened by the measured
     * width of the plain "name: " prefix. Text that is empty after trimming adds no line.
     */
    private void addWrappedChat(String fullPrefix, String plainPrefix, String text) {
        BitmapFont font = screen.getFont("Myriad");
        // Newlines become spaces and angle brackets become parentheses, so message text cannot
        // open or switch <n> colour spans.
        String remaining = text.replace('\n', ' ').replace('<', '(').replace('>', ')').trim();

        if (InGameHud.isTouchDevice()) {
            boolean first = true;
            while (!remaining.isEmpty()) {
                int max = InGameHud.wrapIndex(font, remaining, 245);
                String line = remaining.substring(0, max).trim();
                addChatLine(first ? fullPrefix + "<0>:" : "", line);
                remaining = remaining.substring(max).trim();
                first = false;
            }
        } else {
            String start = fullPrefix + "<0>: ";
            glyphLayout.setText(font, plainPrefix + ": ");
            // The plain prefix is measured instead of the tagged one, because the tags do not
            // render as glyphs.
            float firstWidth = 418 - glyphLayout.width;

            boolean first = true;
            while (!remaining.isEmpty()) {
                int max = InGameHud.wrapIndex(font, remaining, first ? firstWidth : 418);
                String line = remaining.substring(0, max).trim();
                remaining = remaining.substring(max).trim();
                addLogLine((first ? start : "<0>") + line);
                first = false;
            }
        }
    }

    /**
     * Instantiates the named UI config element as a widget and attaches it to the given parent.
     */
    private Widget createChild(String elementPath, Widget parent) {
        Widget w = new Widget(screen.uiConfig.getElement(elementPath));
        parent.addChild(w);
        return w;
    }

    /**
     * Touch chat row: Text1 holds the coloured sender prefix and Text2 the message. Rows live 12
     * s, and the oldest is removed from the panel past 40 rows.
     */
    private void addChatLine(String fullPrefix, String text) {
        Widget line = createChild("InGameUI/ChatText", chatPanel);
        Widget t1 = line.findChild("Text1");
        t1.textOverride = fullPrefix;
        t1.spanColors = rampageColors;
        line.findChild("Text2").textOverride = text;
        chatEntries.add(new LogEntry(line, 12f));
        // Removing from index 0 drops the oldest row, and removeFromParent also takes its widget
        // off the panel.
        if (chatEntries.size > 40) {
            chatEntries.removeIndex(0).view.removeFromParent();
        }
    }

    /**
     * Desktop chat row: a single 418×19 shadowed text line with <n> span colouring, under the same
     * 12-second lifetime and 40-row cap as touch rows.
     */
    private void addLogLine(String text) {
        Widget line = chatPanel.addChild(new Widget(UiScreen.newNodeWith(
            "Line", "type", "Text", "width", String.valueOf(418), "height", String.valueOf(19),
            "alignX", "Left", "alignY", "Bottom", "paddingX", "6", "textAlignX", "Left", "textAlignY", "Top",
            "font", "Myriad", "color", "ffffff", "textShadow", "true", "shadowOffsetX", "-1", "shadowOffsetY", "1")));
        line.textOverride = text;
        line.spanColors = rampageColors;
        chatEntries.add(new LogEntry(line, 12f));
        if (chatEntries.size > 40) {
            chatEntries.removeIndex(0).view.removeFromParent();
        }
    }

    /**
     * Returns a name carrying colour tag 1 for the local player or a teammate and 2 for anyone
     * else. In free-for-all everyone but the local player gets 2.
     */
    private String playerLabel(int playerId) {
        Network.PlayerInfo me = session.me();
        Network.PlayerInfo playerInfo = session.players.get(playerId);
        boolean sameTeamOrMe = playerId == session.myId
            || (Network.teams(matchStart.mode) && me != null && playerInfo != null
            && playerInfo.team == me.team);
        if (playerInfo != null) {
            return PlayerNameText.formatWithIndex(playerInfo, sameTeamOrMe ? 1 : 2);
        }
        // Players not in the session list fall back to the session's name lookup, with angle
        // brackets replaced so the name cannot change spans.
        return "<" + (sameTeamOrMe ? 1 : 2) + ">" + session.name(playerId).replace('<', '(').replace('>', ')');
    }

    public float getChatOffset() {
        return chatOffset;
    }

    /**
     * Every hit restarts the screen flash. The directional indicator locks onto one attacker until
     * its 3 seconds run out, and the attacker is highlighted for 3 s so its marker shows even when
     * hidden.
     */
    public void onDamaged(RemotePlayer attacker) {
        damageFlashTimer = 3f;
        if (attacker != null && bloodTimer <= 0) {
            this.attacker = attacker;
            bloodTimer = 3f;
        }
        if (attacker != null) {
            highlighted.put(attacker.info.id, 3f);
        }
    }

    /**
     * Builds a fresh death panel: who killed the local player, with which weapon, the killer's
     * health and armour, and a countdown in non-round modes. It also resets the local kill streak
     * and rebuilds the weapon bag so a new loadout can be picked.
     */
    public void showDeathLog(int killerId, int weaponId, int killerHealth, int killerArmor, int killerArmorMax) {
        killStreak = 0;
        deathLogTimer = Network.rounds(matchStart.mode) ? 8.0f : 5.0f;

        if (deathLogRoot != null) {
            deathLogRoot.removeFromParent();
        }

        // Killer info
        boolean hasKillerInfo = weaponId != Network.FALL_WEAPON && killerId != session.myId;
        boolean hasArmor = killerArmorMax > 0;
        // Fall deaths and self-kills get no killer panel. Otherwise it is 60 units tall when the
        // killer has armour and 34 without, and this extra height is added to the panel.
        float extraH = hasKillerInfo ? (hasArmor ? 60f : 34f) : 0;

        UiElement deathLogElem = screen.uiConfig.getElement("InGameUI/DeathLog");
        // Derives a taller copy of the element definition instead of resizing the widget
        // afterwards.
        if (extraH > 0) {
            deathLogElem = deathLogElem.withSize(deathLogElem.width, deathLogElem.height + extraH);
        }
        deathLogRoot = hudRoot.addChild(new Widget(deathLogElem));

        // Name line
        Widget deathLogName = createChild("InGameUI/DeathLogName", deathLogRoot);
        deathLogName.setTextOf("PlayerName", killerId == session.myId ? Localizer.localize("Você mesmo", "Yourself")
            : session.name(killerId));

        // Killer health/armor bars
        if (hasKillerInfo) {
            Widget panel = deathLogRoot.addChild(new Widget(UiScreen.newNodeWith("KillerHealth", "width", "260", "height", String.valueOf(extraH))));
            panel.setAnchor(0, 60);
            panel.addChild(new Widget(UiScreen.newNodeWith("BG", "type", "Rect", "width", "260", "height", String.valueOf(extraH), "color", "000000", "opacity", "60")));
            Widget hpElem = createChild("InGameUI/HealthInfo", panel);
            Widget hpBarWidget = createChild("InGameUI/HPBar", hpElem);
            // Negative health shows as 0, and the bar fills at health/100, capped at full.
            int killerHP = Math.max(0, killerHealth);
            hpElem.setTextOf("TextHP", String.valueOf(killerHP));
            hpElem.findChild("TextHP").colorOverride = killerHP <= 30 ? colorRed : null;
            hpBarWidget.findChild("Slider").widthScale = Math.min(1f, killerHP / 100f);
            hpBarWidget.findChild("Slider").colorOverride = killerHP < 30 ? colorRed : null;
            Widget imgElem = hpElem.findChild("AC");
            hpElem.findChild("TextAC").visible = hasArmor;
            imgElem.visible = hasArmor;
            if (hasArmor) {
                Widget acBarWidget = createChild("InGameUI/ACBar", hpElem);
                // For example, 40 of 100 armour gives a 0.4-wide bar; below 0.3 the bar turns red.
                float normAC = Math.min(1f, Math.max(0, killerArmor) / (float) killerArmorMax);
                hpElem.setTextOf("TextAC", String.valueOf(Math.max(0, killerArmor)));
                acBarWidget.findChild("Slider").widthScale = normAC;
                acBarWidget.findChild("Slider").colorOverride = normAC < 0.3f ? colorRed : null;
            }
        }

        // Weapon info
        Widget gunInfo = createChild("InGameUI/DeathLogGun", deathLogRoot);
        // When the killer panel exists, the weapon and timer blocks move down by its height, e.g.
        // 120 and 260 for the 60-unit armoured case.
        if (extraH > 0) {
            gunInfo.setAnchor(0, extraH + 60);
        }

        // A fall overrides the killer name with the localized word for falling and shows no
        // weapon.
        if (weaponId == Network.FALL_WEAPON) {
            deathLogName.setTextOf("PlayerName", Localizer.localize("Queda", "Fall"));
            gunInfo.setTextOf("Name", "");
        } else {
            Weapon weapon = Weapon.getById(weaponId);
            gunInfo.setTextOf("Name", weapon.name);
            addIcon(gunInfo.findChild("IMG"), weapon.sprite, weapon.frame, 220, 100);
        }

        // The respawn countdown block exists only in modes without rounds.
        if (!Network.rounds(matchStart.mode)) {
            Widget timeInfo = createChild("InGameUI/DeathLogTime", deathLogRoot);
            if (extraH > 0) {
                timeInfo.setAnchor(0, extraH + 200);
            }
        }

        deathLogRoot.show();

        // Clearing the field first makes rebuildWeaponBag treat the bag as new, so it runs the
        // show animation.
        if (weaponBag != null) {
            weaponBag.removeFromParent();
        }
        weaponBag = null;
        rebuildWeaponBag();
    }

    /**
     * Reports an empty rectangle while the switch-weapon area is hidden, so hit tests against it
     * fail.
     */
    public void getSwitchWeaponBounds(Rectangle out) {
        if (switchWeaponRoot.visible) {
            out.set(switchWeaponRoot.posX, switchWeaponRoot.posY,
                switchWeaponRoot.width, switchWeaponRoot.height);
        } else {
            // A zero-size rectangle at the origin.
            out.set(0, 0, 0, 0);
        }
    }

    public void resize(int width, int height) {
    }

    /**
     * Positive winners are team numbers and negative winners are a player id with its sign
     * flipped; a draw matches neither. For example, winner -7 with local id 7 is a win.
     */
    public void showMatchResult(int winner) {
        Network.PlayerInfo myInfo = session.me();
        boolean iWon = winner != Network.WINNER_DRAW &&
            (winner > 0 ? myInfo != null && myInfo.team == winner : -winner == session.myId);

        // Hides the round icon, large text and death panel so they do not overlap the result
        // background and the win or lose icon.
        resultBackground = createChild("MatchResultUI/BG", hudRoot);
        resultBackground.show();

        if (roundIcon != null) {
            roundIcon.visible = false;
        }
        if (largeMatchText != null) {
            largeMatchText.visible = false;
        }

        // Show win/lose icon in the icon slot area
        resultIcon = createIconItem("ResultIcon", 150, 40);
        // Without the GameUI atlas or the win/lose animation, the icon item stays blank but is
        // still shown.
        SpriteAtlas ui = screen.getAsset("GameUI");
        SpriteAtlas.SpriteAnimation anim = ui == null ? null : ui.findAnimation(iWon ? "F_WIN" : "F_LOSE");
        if (anim != null) {
            resultIcon.findChild("Icon").imageRegion = anim.frames.first().region;
        }
        resultIcon.visible = true;

        if (deathLogRoot != null) {
            deathLogRoot.visible = false;
        }
    }

    /**
     * Hides the result background, icon, congratulations text and reward slots.
     */
    public void hideResults() {
        if (resultBackground != null) {
            resultBackground.hide(null);
        }
        if (resultIcon != null) {
            resultIcon.visible = false;
        }
        if (congratText != null) {
            congratText.hide(null);
        }
        for (Widget reward : rewardSlots) {
            reward.visible = false;
        }
        // Pointing the index at the end stops updateRewards from revealing further slots;
        // congratText keeps its widget, so showRewards will not rebuild.
        rewardIndex = rewardSlots.size;
    }

    /**
     * Creates the white centre message on first use, 40 units off its element position, shows it
     * for 4 s, and lets fadeMessage fade its last half second.
     */
    void showCenterMessage(String text) {
        if (centerMessage == null) {
            centerMessage = createChild("InGameUI/MatchTextMedium", hudRoot);
            centerMessage.offsetY = 40;
        }
        centerMessage.setTextOf("Text", text);
        centerMessage.findChild("Text").colorOverride = Color.WHITE;
        centerMessage.visible = true;
        centerMessage.opacity = 1;
        centerMessageTimer = 4f;
    }

    /**
     * Shows a win or lose icon for the given duration; it replaces any centre message and fades
     * through fadeMessage.
     */
    void showRoundIcon(boolean win, float duration) {
        if (roundIcon == null) {
            roundIcon = createRoundIcon();
        }
        // The centre message is hidden outright, not faded.
        if (centerMessage != null) {
            centerMessage.visible = false;
        }
        SpriteAtlas ui = screen.getAsset("GameUI");
        SpriteAtlas.SpriteAnimation anim = ui == null ? null : ui.findAnimation(win ? "F_WIN" : "F_LOSE");
        if (anim != null) {
            roundIcon.findChild("Icon").imageRegion = anim.frames.first().region;
        }
        roundIcon.visible = true;
        roundIcon.opacity = 1;
        roundIconTimer = duration;
    }

    boolean isRoundIconShown() {
        return roundIcon != null && roundIcon.visible;
    }

    /**
     * Shows large coloured text for a duration, fading at the end like other centre messages.
     */
    void showLargeText(String text, Color color, float duration) {
        if (largeMatchText == null) {
            // Makes sure the round icon widget already exists, hidden, before the large text is
            // created for the first time.
            if (roundIcon == null) {
                roundIcon = createRoundIcon();
                roundIcon.visible = false;
            }
            largeMatchText = createChild("InGameUI/MatchTextLarge", hudRoot);
            largeMatchText.offsetY = 11;
            largeMatchText.findChild("Text").fontScale = 0.8f;
        }
        largeMatchText.setTextOf("Text", text);
        largeMatchText.findChild("Text").colorOverride = color;
        largeMatchText.visible = true;
        largeMatchText.opacity = 1;
        largeTextTimer = duration;
    }

    private Widget createRoundIcon() {
        return createIconItem("RoundIcon", 150, 40);
    }

    /**
     * Clears the field before hiding, so a showDeathLog that runs during the hide animation keeps
     * its new panel. Detaching is deferred to the hide callback.
     */
    void clearDeathLog() {
        if (deathLogRoot == null) {
            return;
        }
        final Widget dl = deathLogRoot;
        deathLogRoot = null;
        dl.hide(dl::removeFromParent);
    }

    /**
     * Creates a top-centred square item holding an Icon image.
     */
    private Widget createIconItem(String name, float width, float height) {
        // The width value sets both sides of the square, and the height value only becomes the
        // distance from the top edge.
        String w = String.valueOf((int) width);
        String h = String.valueOf((int) height);
        Widget item = hudRoot.addChild(new Widget(UiScreen.newNodeWith(
            name, "width", w, "height", w,
            "alignX", "Center", "alignY", "Top", "paddingX", "0", "paddingY", h)));
        item.addChild(new Widget(UiScreen.newNodeWith(
            "Icon", "type", "Image", "width", w, "height", w,
            "alignX", "Left", "alignY", "Top", "paddingX", "0", "paddingY", "0")));
        return item;
    }

    /**
     * Display time left for the large text, counted down by fadeMessage in update.
     */
    private float largeTextTimer;

    /**
     * Player id → seconds remaining during which that player's marker shows even when not in line
     * of sight.
     */
    private final IntFloatMap highlighted = new IntFloatMap();

    /**
     * Runs once per frame before drawMinimap. It ages highlights, refills the minimap marker pool
     * and positions the pooled floating name labels. Allies always get a marker, enemies only when
     * seen or highlighted, and names go only to visible living players, at most 10.
     */
    public void drawMarkersInWorld(float delta, Camera camera, GameWorld world, LocalPlayer player, IntMap<RemotePlayer> players) {
        // Decay highlighted enemies
        IntFloatMap.Entries heIter = highlighted.entries();
        // An entry with less time left than this frame's delta is removed; otherwise its time is
        // reduced. For example, 0.01 with delta 0.016 is removed, and 2.0 becomes 1.984.
        while (heIter.hasNext()) {
            IntFloatMap.Entry e = heIter.next();
            if (e.value <= delta) {
                heIter.remove();
            } else {
                highlighted.put(e.key, e.value - delta);
            }
        }
        Network.PlayerInfo myInfo = session.me();
        boolean teamMode = Network.teams(matchStart.mode) && myInfo != null;

        // Update markers (allies always, enemies when visible or recently highlighted)
        markerCount = 0;
        // Converts back-buffer pixels to design units for label placement.
        float scaleX = screen.designWidth / Gdx.graphics.getWidth();
        float scaleY = screen.designHeight / Gdx.graphics.getHeight();
        int nameIdx = 0;
        for (RemotePlayer pc : players.values()) {
            if (!pc.hasState()) {
                continue;
            }
            // enemy = other team (or everyone in FFA)
            boolean isEnemy = !teamMode || pc.info.team != myInfo.team;
            // Living enemies that are not active are skipped entirely; dead ones still get a
            // dead-enemy marker.
            if (isEnemy && pc.alive && !pc.isActive()) {
                continue;
            }

            // The line-of-sight point sits at 90% of the player's height.
            tmpPosition.set(pc.getPosition()).add(0, pc.getHeight() * 0.9f, 0);
            float dist = tmpDirection.set(tmpPosition).sub(camera.position).len();

            boolean visible = true;
            // An enemy counts as seen when its point is in the view frustum and the world raycast
            // hits nothing closer than 0.3 units before it. Points nearer than 0.01 count as seen
            // without a test.
            if (isEnemy && dist >= 0.01f && (!camera.frustum.pointInFrustum(tmpPosition) ||
                world.raycast(camera.position, tmpDirection.scl(1f / dist), dist, null) < dist - 0.3f)) {
                visible = false;
            }
            // Hidden enemies get no marker unless highlighted; they never get a name.
            if (isEnemy && !visible && !highlighted.containsKey(pc.info.id)) {
                continue;
            }

            // Grows the pool only when every existing entry is in use this frame.
            if (markerCount == markers.size) {
                markers.add(new MiniMap.MapIcon());
            }
            MiniMap.MapIcon marker = markers.get(markerCount++);
            marker.position.set(pc.getPosition());
            // The four icon names cover enemy or ally, alive or dead.
            marker.name = isEnemy
                ? (pc.alive ? "F_MINIMAP_ENEMY" : "F_MINIMAP_ENEMY_DEAD")
                : (pc.alive ? "F_MINIMAP_ALLIES" : "F_MINIMAP_ALLIES_DEAD");

            // Name labels: only visible living players, at most 10
            if (!pc.alive || !visible || nameIdx >= 10) {
                continue;
            }

            // Raises the label with distance, from 1.8 up to 2.5 at 300 units and beyond; at 150
            // units the offset is 2.15.
            tmpPosition.set(pc.getPosition()).add(0, Math.min(1, dist / 300f) * 0.7f + 1.8f, 0);
            // Players behind the camera keep their marker but get no name, and they do not use a
            // label slot.
            if (camera.direction.dot(tmpDirection.set(tmpPosition).sub(camera.position)) <= 0) {
                continue; // behind camera
            }
            // Turns the point into window pixels with a bottom-left origin.
            camera.project(tmpPosition);

            // Allocate label from pool
            Widget label;
            // Reuses pooled labels in order and creates one only when the pool runs short.
            if (nameIdx < namesLabels.size) {
                label = namesLabels.get(nameIdx);
            } else {
                label = newNameLabel();
            }
            nameIdx++;
            label.visible = true;
            // Flips y to a top-left origin, scales to design units and centres the label on the
            // point.
            label.setAnchor(tmpPosition.x * scaleX - label.definition.width / 2,
                (Gdx.graphics.getHeight() - tmpPosition.y) * scaleY - label.definition.height / 2);

            String displayName = PlayerNameText.formatPlayer(pc.info);
            if (pc.info.id == c4PlayerId) {
                displayName += " [C4]";
            }
            label.setTextOf("Text", displayName);
            label.findChild("Text").colorOverride = isEnemy ? enemyTint : allyTint;
            label.findChild("Text").spanColors = PlayerNameText.palette;
        }
        // Labels not used this frame are hidden rather than removed, so they stay in the pool.
        for (int i = nameIdx; i < namesLabels.size; i++) {
            namesLabels.get(i).visible = false;
        }
    }

    /**
     * Loads the scope image with its separate alpha mask at most once. A missing image sets the
     * failure flag, so it is never retried.
     */
    public void loadScope() {
        if (scopeTexture != null || scopeLoadFailed) {
            return;
        }
        FileHandle sr = Gdx.files.internal("gwm/Textures/ScopeAim");
        FileHandle colMap = sr.child("ScopeAimH.png");
        if (!colMap.exists()) {
            scopeLoadFailed = true;
            return;
        }
        scopeTexture = TextureLoader.loadWithMask(colMap, sr.child("ScopeAimAlphaH.png"), false);
        scopeTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        // Only the 1920×1080 top-left area of the texture is used.
        scopeRegion = new TextureRegion(scopeTexture, 0, 0, 1920, 1080);
    }

    /**
     * Starts the short red hit cross that drawCrosshair shows.
     */
    public void triggerCrosshairFlash() {
        crosshairFlash = 0.15f;
    }

    /**
     * Hides and removes the death log and the weapon bag.
     */
    public void clearTransient() {
        // Same clear-then-hide order as clearDeathLog, applied to both the death panel and the
        // weapon bag.
        if (deathLogRoot != null) {
            Widget dl = deathLogRoot;
            deathLogRoot = null;
            dl.hide(dl::removeFromParent);
        }
        if (weaponBag != null) {
            Widget wb = weaponBag;
            weaponBag = null;
            wb.hide(wb::removeFromParent);
        }
    }

    /**
     * Releases the minimap and renderer, plus the scope and blood textures if they were ever
     * loaded.
     */
    @Override
    public void dispose() {
        minimap.dispose();
        shapeRenderer.dispose();
        if (scopeTexture != null) {
            scopeTexture.dispose();
        }
        if (bloodTexture != null) {
            bloodTexture.dispose();
        }
    }

    /**
     * Per-frame step that must run before drawing. It advances the clock, team slots, bars, ammo,
     * reload bar and warning, info line, death countdown, kill streak, sounds, message fades,
     * rewards, logs, chat and the damage-indicator direction.
     */
    public void update(float delta, LocalPlayer player, WeaponState weaponState, IntMap<RemotePlayer> players, int ping) {
        timeLeft = Math.max(0, timeLeft - delta);

        // An override set through setTimer replaces the match clock and counts down only when its
        // countdown flag is set.
        if (timerOverride >= 0 && timerCountdown) {
            timerOverride = Math.max(0, timerOverride - delta);
        }

        float displayTime = timerOverride >= 0 ? timerOverride : timeLeft;
        // Rounds up so a partial second still shows, e.g. 29.2 → 30 → "00:30"; the text is
        // rewritten only when this whole-second value changes.
        int currentSeconds = MathUtils.ceil(displayTime);
        if (currentSeconds != lastSeconds) {
            lastSeconds = currentSeconds;
            int minutes = currentSeconds / 60;
            int seconds = currentSeconds % 60;
            matchResultRoot.setTextOf("MatchTime", String.format("%02d:%02d", minutes, seconds));
        }

        // Time color: red when under 30s or while a paused timer is shown.
        boolean urgent = displayTime < 30f || (timerOverride >= 0 && timerPaused);
        // Red under 30 seconds, or while a paused override timer is shown.
        matchResultRoot.findChild("MatchTime").colorOverride = urgent ? colorRed : null;

        // Update team status slots (team icons)
        updateTeamSlots(player, players);

        // HP / AC bars (from the spectated player while the local player is dead)
        RemotePlayer spec = spectatedPlayer != null && !player.alive && spectatedPlayer.alive ? spectatedPlayer : null;
        // Health below zero displays as 0.
        int hp = Math.max(0, spec != null ? spec.health : player.health);
        int healthKits = PlayerProfile.healthKits;
        // The health-kit button shows only when the profile holds kits and the local player is
        // alive; its background is full opacity while regeneration is active.
        hpRegenRoot.visible = healthKits > 0 && player.alive;
        hpRegenRoot.setTextOf("Num", String.valueOf(healthKits));
        hpRegenRoot.findChild("BG").opacity = hpRegenActive ? 1f : 0.45f;
        healthRoot.setTextOf("TextHP", String.valueOf(hp));
        healthRoot.findChild("TextHP").colorOverride = hp <= 30 ? colorRed : null;
        // A spectated player's maximum is computed from their character and back item. For
        // example, 50 of 100 fills half the bar, and the fill is capped at full.
        int maxHp = spec != null
            ? GameServer.maxHealth(spec.info.character, ConsumerItem.findByName(spec.info.back))
            : maxHealth;
        hpBar.findChild("Slider").widthScale = Math.min(1f, (float) hp / maxHp);
        int armor = Math.max(0, spec != null ? spec.armor : player.armor);
        int maxArm = spec != null ? spec.armorMax : player.maxArmor;
        // With no armour capacity the bar is empty and never turns red; otherwise, for example, 20
        // of 80 gives 0.25, which is red.
        float armorPct = maxArm > 0 ? Math.min(1f, armor / (float) maxArm) : 0;
        healthRoot.setTextOf("TextAC", String.valueOf(armor));
        acBar.findChild("Slider").widthScale = armorPct;
        acBar.findChild("Slider").colorOverride = maxArm > 0 && armorPct < 0.3f ? colorRed : null;
        hpBar.findChild("Slider").colorOverride = hp < 30 ? colorRed : null;

        // Gun icon follows the spectated player; ammo counters use the local weapon state
        Weapon gun = spec != null ? Weapon.getById(spec.info.weapon) : weaponState.weapon;
        // The icon is cleared and rebuilt only when the gun name changes, which includes the
        // switch between local and spectated gun.
        if (!gun.name.equals(lastGunName)) {
            lastGunName = gun.name;
            gunIcon.children.clear();
            addIcon(gunIcon, gun.sprite, gun.frame, 80, 34);
        }
        Weapon held = weaponState.weapon;
        // Reserve ammo is hidden for melee, grenades, bombs and while spectating.
        boolean hideReserve = held.isMelee || held.isGrenade || held.isBomb || spec != null;
        // Grenades still show their magazine count; melee, bombs and spectating show none.
        switchWeaponElement.setTextOf("Text1", !held.isMelee && !held.isBomb && spec == null
            ? String.valueOf(weaponState.magazineAmmo) : "");
        switchWeaponElement.setTextOf("Text2", hideReserve ? ""
            : "/ " + weaponState.reserveAmmo);
        switchWeaponElement.findChild("Text1").colorOverride =
            weaponState.magazineAmmo == 0 ? colorRed : null;

        // Reload bar
        reloadBar.visible = weaponState.isReloading() && player.alive;
        reloadBar.findChild("Slider").widthScale = weaponState.getReloadProgress();

        // Warning (SEM MUNICAO / RECARREGUE)
        boolean outOfAll = !hideReserve && player.alive && weaponState.magazineAmmo == 0
            && weaponState.reserveAmmo == 0;
        // "Out of ammo" when magazine and reserve are both empty; "reload" when only the magazine
        // is empty and no reload is running. For example, magazine 0 with reserve 30 and no reload
        // shows the reload text.
        warningText.visible = !hideReserve
            && (outOfAll || (player.alive && weaponState.magazineAmmo == 0
            && !weaponState.isReloading()));
        String warnPt = outOfAll ? "SEM MUNIÇÃO" : "RECARREGUE [R]";
        String warnEn = outOfAll ? "OUT OF AMMO" : "RELOAD [R]";
        warningText.setTextOf("Text", Localizer.localize(warnPt, warnEn));

        // Info (fps, ping)
        int fps = Gdx.graphics.getFramesPerSecond();
        // The info line is rebuilt only when fps or ping changes.
        if (fps != lastFps || ping != lastPing) {
            lastFps = fps;
            lastPing = ping;
            infoRoot.textOverride = fps + " fps   ping " + ping + " ms";
        }

        // Death log timer
        if (deathLogRoot != null) {
            // The death countdown stops at zero and shows whole seconds rounded up.
            deathLogTimer = Math.max(0, deathLogTimer - delta);
            Widget nextLabel = deathLogRoot.findChild("InGameUI/DeathLogTime");
            if (nextLabel != null) {
                int seconds = MathUtils.ceil(deathLogTimer);
                nextLabel.setTextOf("Text", String.valueOf(seconds));
            }
        }

        // Kill streak
        updateKillStreak(delta);

        // SFX queue
        updateSfxQueue(delta);

        // Message fade
        centerMessageTimer = fadeMessage(centerMessage, centerMessageTimer, delta);
        // Each message keeps its own timer; fadeMessage returns the updated value.
        largeTextTimer = fadeMessage(largeMatchText, largeTextTimer, delta);
        roundIconTimer = fadeMessage(roundIcon, roundIconTimer, delta);

        // Congrats rewards
        updateRewards(delta);

        // Multi-kill text fade
        if (matchTextMedium.visible) {
            // Fades at 0.5 per second, so a fresh message disappears after 2 seconds.
            matchTextMedium.opacity -= delta * 0.5f;
            if (matchTextMedium.opacity <= 0) {
                matchTextMedium.visible = false;
            }
        }
        // The rampage banner holds for its timer, then fades at 2.5 per second, gone in 0.4
        // seconds.
        if (rampageTimer > 0) {
            rampageTimer -= delta;
        } else if (rampageRoot.visible) {
            rampageRoot.opacity -= delta * 2.5f;
            if (rampageRoot.opacity <= 0) {
                rampageRoot.visible = false;
            }
        }

        // Logs
        updateLogList(logEntries, delta, 20, 175);
        // Kill-feed lines stack upward in 20-unit slots.
        updateChatList(delta);

        // Effects
        crosshairFlash -= delta;
        // The crosshair flash counter keeps falling below zero, while the screen flash is clamped
        // at zero.
        damageFlashTimer = Math.max(0, damageFlashTimer - delta);

        // Both blood timers are clamped at zero so their draw conditions simply turn off.
        bloodTimer = Math.max(0, bloodTimer - delta);
        pulseAngle += delta;
        // Wrapping keeps the pulse phase small during long matches.
        pulseAngle %= MathUtils.PI2;

        // Blood overlay data
        overlayHealth = player.health;

        // The indicator is drawn only while the attacker is still listed in the current players
        // map.
        bloodVisible = attacker != null && players.containsKey(attacker.info.id);
        if (bloodVisible) {
            Vector3 toAttacker = new Vector3(attacker.getPosition()).sub(player.camera.position);
            // Heading toward the attacker in degrees, minus the player's yaw, gives the on-screen
            // rotation; an attacker straight along -z gives 0° before yaw is subtracted.
            float angle = MathUtils.atan2(-toAttacker.x, -toAttacker.z) * MathUtils.radiansToDegrees;
            bloodAngle = angle - player.yaw;
        }
    }

    /**
     * Negative means no override, so update uses the match clock.
     */
    private float timerOverride = -1;
    private boolean timerPaused;

    /**
     * When false, an override timer stays fixed instead of counting down.
     */
    private boolean timerCountdown;

    /**
     * Replaces the match clock display with a fixed or counting value; negative input is clamped
     * to 0 so the override still takes effect.
     */
    void setTimer(float seconds, boolean paused, boolean countdown) {
        timerOverride = Math.max(0, seconds);
        timerPaused = paused;
        timerCountdown = countdown;
    }

    /**
     * Last values shown in the info line; -1 forces the first build.
     */
    private int lastFps = -1;

    private int lastPing = -1;

    /**
     * Adds a new PlayerName label to the names layer and to the pool that drawMarkersInWorld
     * reuses.
     */
    private Widget newNameLabel() {
        Widget label = createChild("InGameUI/PlayerName", namesRoot);
        namesLabels.add(label);
        return label;
    }

    /**
     * Server score update: stores both team scores, resyncs the clock and refreshes the score
     * panel.
     */
    public void onScoreUpdate(Network.ScoreUpdate su) {
        team1Score = su.team1;
        team2Score = su.team2;
        // Overwrites the local countdown, discarding any drift built up in update.
        timeLeft = su.timeLeft;
        refreshScore();
    }

    /**
     * Read each frame by updateChatList for the background, line count and fade behaviour.
     */
    public void setChatOpen(boolean open) {
        this.chatOpen = open;
    }

    /**
     * Rebuilds the loadout bag from the active saved loadout: four slots with icons, names and
     * stars, plus the two bag buttons. The show animation plays only when no bag existed before.
     */
    public void rebuildWeaponBag() {
        // Captured before removal; it decides at the end whether to play the show animation.
        boolean first = weaponBag == null;
        if (weaponBag != null) {
            weaponBag.removeFromParent();
        }

        // Bag container
        createChild("InGameUI/WeaponSlotSplit", weaponBag = createChild("InGameUI/WeaponBag", hudRoot));

        // Per-slot icons and names
        String[] saved = PlayerProfile.loadouts[PlayerProfile.activeBag];
        // Slot names beyond the saved loadout, or names that match no weapon, leave the slot
        // empty.
        for (int i = 0; i < weaponSlotNames.length; i++) {
            Widget slot = createChild(weaponSlotNames[i], weaponBag);
            // The length check covers loadouts saved with fewer than four entries.
            Weapon gun = i < saved.length ? Weapon.findByName(saved[i]) : null;
            if (gun != null) {
                slot.setTextOf("Gun", gun.name);
                // Icons get 20 pixels less than the slot width: 222 for even slots and 140 for odd
                // ones, each 40 high.
                float iconMax = i % 2 == 0 ? 242 : 160;
                addIcon(slot.findChild("IMG"), gun.sprite, gun.frame, iconMax - 20f, 40f);
                // Only the first two slots, and only upgradable guns with a saved level above
                // zero, get stars.
                if (i < 2 && StarRatings.hasUpgrades(gun) && PlayerProfile.getWeaponLevel(gun.name) > 0) {
                    Widget stars = createChild("UpgradeStar/ListStar", slot);
                    stars.setAnchor(i == 0 ? 20 : 75, 62);
                    StarRatings.setSmallStars(stars, PlayerProfile.getWeaponLevel(gun.name));
                }
            }
        }

        // Bag buttons
        Widget b1 = createChild("InGameUI/WeaponBag1", weaponBag);
        Widget b2 = createChild("InGameUI/WeaponBag2", weaponBag);
        // The active bag's button is fully opaque and the other is at 0.25.
        b1.findChild("BG1").opacity = PlayerProfile.activeBag == 0 ? 1 : 0.25f;
        b2.findChild("BG1").opacity = PlayerProfile.activeBag == 1 ? 1 : 0.25f;
        // The second button shows "+" until the second bag is owned.
        b2.setTextOf("Text", PlayerProfile.bag2Owned ? "2" : "+");
        // Without a listener the buttons keep no click handler.
        if (slotListener != null) {
            b1.onClick = this::selectFirstBag;
            b2.onClick = this::selectSecondBag;
        }

        // Rebuilding an existing bag swaps it in place without replaying the show animation.
        if (first) {
            weaponBag.show();
        }
    }

    /**
     * Builds the reward row once per HUD and returns the time in seconds needed to reveal every
     * slot. Up to 6 rewards are shown, limited by the shorter of the two arrays; with no rewards,
     * or a row already built, it does nothing and returns 0.
     */
    public float showRewards(String[] names, int[] boxIds, SoundBank menuSfx) {
        // Null arrays count as zero rewards.
        int count = names != null && boxIds != null ? Math.min(6, Math.min(names.length, boxIds.length)) : 0;
        if (count == 0 || congratText != null) {
            return 0;
        }
        this.menuSounds = menuSfx;
        congratText = createChild("MatchResultUI/CongratText", hudRoot);
        congratText.setTextOf("Text", Localizer.localize("PARABÉNS AOS JOGADORES QUE GANHARAM CAIXA", "CONGRATULATED THE PLAYERS GOT REWARDED"));
        congratText.show();
        for (int i = 0; i < count; i++) {
            Widget slot = createChild("MatchResultUI/Reward", hudRoot);
            // Centres the row at 140 units apart; with 4 rewards the offsets are -210, -70, 70 and
            // 210.
            slot.offsetX = (i - (count - 1) / 2f) * 140;
            int boxId = boxIds[i];
            SpriteAtlas.SpriteAnimation anim = null;
            // A negative box id leaves the icon empty but still shows the name.
            if (boxId >= 0) {
                SpriteAtlas atlas = screen.getAsset(LootBoxes.getSprite(boxId));
                if (atlas != null) {
                    anim = atlas.findAnimation(LootBoxes.getFrame(boxId));
                }
            }
            if (anim != null) {
                slot.findChild("Icon").imageRegion = anim.frames.first().region;
            }
            slot.findChild("Icon").setAnchor(0, 0);
            slot.findChild("Text").textOverride = names[i];
            slot.visible = false;
            rewardSlots.add(slot);
        }
        rewardIndex = 0;
        rewardTimer = 1f;
        // The first reveal comes after 1 s and the rest every 0.5 s, so 4 rewards return 2.5.
        return 1f + (count - 1) * 0.5f;
    }

    /**
     * Counts a local kill as a plain non-melee, non-grenade kill.
     */
    public void onKill(boolean headshot, SoundBank sound) {
        registerKill(headshot, false, false, sound);
    }

    /**
     * Writes the kill-feed line for any kill and tracks each killer's count in the feed. It logs a
     * streak line from the second consecutive kill and plays the streak sound and rampage banner
     * from the fifth.
     */
    public void onPlayerKilled(Network.PlayerKilled pk, SoundBank sound) {
        // Falls, and self-kills by an unknown weapon id, are logged as the victim falling.
        if (pk.weapon == Network.FALL_WEAPON || (pk.killerId == pk.victimId && Weapon.getById(pk.weapon) == null)) {
            addLogText(playerLabel(pk.victimId) + "<0>"
                + Localizer.localize(" caiu", " fell"), Color.WHITE);
        } else if (pk.weapon == 20001 && pk.killerId == pk.victimId) {
            addLogText(playerLabel(pk.victimId) + "<0>"
                + Localizer.localize(" morreu na explosão da ", " died in the ") + "<3>BOMB C4", Color.WHITE);
        } else {
            Weapon w = Weapon.getById(pk.weapon);
            // Fills killer, victim and weapon into the template, using "?" for an unknown weapon,
            // and inserts a space before the "<2>[" span.
            addLogText(Texts.get(pk.headshot ? "TXT_KILL_ENEMY_BY_HEADSHOT" : "TXT_KILL_ENEMY_BY")
                .replace("{0}", playerLabel(pk.killerId))
                .replace("{1}", playerLabel(pk.victimId))
                .replace("{2}", w == null ? "?" : w.name)
                .replace("<2>[", " <2>["), Color.WHITE);
        }

        // The victim's own count ends with their death.
        killCounts.remove(pk.victimId, 0);
        if (pk.killerId != pk.victimId && pk.weapon != Network.FALL_WEAPON) {
            // getAndIncrement returns the old value, so adding 1 gives the new count; a killer's
            // third kill without dying gives 3.
            int count = killCounts.getAndIncrement(pk.killerId, 0, 1) + 1;
            // From the second kill on, a line such as TXT_KILL_X3 is logged, with the word capped
            // at X9.
            if (count >= 2) {
                String xWord = Texts.get("TXT_KILL_X" + Math.min(count, 9));
                addLogText(Texts.get("TXT_KILLSTREAK_LOG")
                    .replace("{0}", playerLabel(pk.killerId))
                    .replace("{1}", xWord)
                    .replace("<0>got", "<0> got"), Color.WHITE);
            }
            // Five or more kills also play the matching streak sound, capped at the ninth, and
            // show the rampage banner.
            if (count >= 5) {
                if (sound != null) {
                    sound.play(killStreakSounds[Math.min(count, 9) - 1]);
                }
                showRampage(pk.killerId, count);
            }
        }

        // Refreshed after every kill so the free-for-all kill totals stay current.
        refreshScore();
    }

    /**
     * Adds a line to the kill log.
     */
    public void addLogText(String text, Color color) {
        // Each line lives 6 seconds, and a seventh line pushes out the oldest, so at most 6 show
        // at once.
        Widget line = createChild("InGameUI/LogText", logRoot);
        line.setTextOf("Text", text);
        line.findChild("Text").colorOverride = color;
        line.findChild("Text").spanColors = rampageColors;
        logEntries.add(new LogEntry(line, 6f));
        // The widget of the dropped line is removed from the log layer as well.
        if (logEntries.size > 6) {
            logEntries.removeIndex(0).view.removeFromParent();
        }
    }

    /**
     * Adds a sprite icon scaled to fit inside maxWidth x maxHeight; returns null if the sprite is missing.
     */
    Widget addIcon(Widget parent, String sprite, String frame, float maxWidth, float maxHeight) {
        // An empty or missing sprite name, atlas or frame name means no icon is added.
        SpriteAtlas atlas = sprite != null && !sprite.isEmpty() ? screen.getAsset(sprite) : null;
        SpriteAtlas.SpriteAnimation anim = atlas != null && frame != null ? atlas.findAnimation(frame) : null;
        if (parent != null && anim != null) {
            // Scales uniformly to fit both limits. For example, a 200×50 animation in a 150×42 box
            // uses min(0.75, 0.84) = 0.75, giving 150×37.5.
            float scale = Math.min(maxWidth / anim.width, maxHeight / anim.height);
            return parent.addChild(new Widget(UiScreen.newNodeWith("Icon", "type", "Sprite", "sprite", sprite,
                "frame", frame, "width", String.valueOf(anim.width * scale),
                "height", String.valueOf(anim.height * scale), "alignX", "Center", "alignY", "Middle",
                "stretch", "true")));
        }
        return null;
    }
}
