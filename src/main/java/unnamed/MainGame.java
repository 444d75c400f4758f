/*
 * Application entry point on libGDX Game: static launch options are set before create, which
 * applies them over the loaded PlayerProfile, builds HUD, skin, sounds and the account client, and
 * chooses the first screen. Each render frame caps the frame rate on mobile, absorbs account data,
 * sends changed loadouts, draws the active screen, preloads match sounds on menus, shows friend
 * notices and flushes sounds. Server and menu music are owned here and stopped on screen changes
 * and dispose. activeInstance lets a newer instance close the previous one's connection and
 * server.
 */
package unnamed;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.Array;
import com.bravobex.game.net.AccountClient;
import com.bravobex.game.net.AccountNetwork;
import com.bravobex.game.net.GameServer;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Ponto de entrada da aplicacao. Mantem o estado global (perfil, música, skin, opcoes de
 * inicializacao) e conduz a troca de telas.
 */
public class MainGame extends Game {
    /**
     * Cliente de acesso às contas online (login e perfil sincronizado).
     */
    public AccountClient accountClient;

    /**
     * Resumo do último equipamento enviado: pula o envio enquanto o equipamento não muda.
     */
    private String lastLoadoutSignature;
    /**
     * Opções de inicialização; em seu valor neutro, a opção não produz efeito.
     */
    public static float  sensitivityOverride   = -1f;
    public static float  screenshotDelay   = 2.5f;

    /**
     * Barra de notificações de amizade.
     */
    public final FriendNoticeBar noticeQueue = new FriendNoticeBar();

    public static String  crosshairOverride;
    public static String  languageOverride;
    public static boolean benchmark;
    public static String  mapOverride;
    public static float[] startPosition;
    public static String  startScreenName;
    public static String  startWeapon;
    public static String  launchAction;
    public static boolean screenshotDelaySet;
    /**
     * Read once into a local in fireFrameRateEvent, so a concurrent reset cannot null it between
     * the check and the call.
     */
    public static volatile IntConsumer frameRateListener;

    public static boolean warmSounds;

    public static boolean autoHost;

    public static boolean autoStartMatch;
    public static int     botCount;
    public static String  joinAddress;
    public static String  screenshotPath;
    public static String  assetTracePath;
    public static int     botLevel = -1;
    public static int     modeOverride = -1;
    public static boolean screenshotMode;
    public static String  botBack;
    public static Consumer iconConsumer;
    public static Runnable onReadyCallback;
    /**
     * -1 means unset; create copies it to PlayerProfile.graphics only when it is zero or more.
     */
    public static int     qualityLevel = -1;
    public static float   fovOverride    = -1f;

    /**
     * Only on mobile, it pushes the profile's fpsCap; create calls it after PlayerProfile.load so
     * the listener gets the saved value.
     */
    public static void fireFrameRateEvent() {
        IntConsumer listener = frameRateListener;
        if (listener != null && isMobile()) {
            listener.accept(PlayerProfile.fpsCap);
        }
    }

    public static String countryCode() {
        return AccountNetwork.country(Locale.getDefault().getCountry());
    }

    /**
     * True when any session, room or launch-target option is set. botCount counts only when it is
     * above zero.
     */
    public static boolean hasOverrides() {
        // mapOverride, benchmark, screenshotMode and the profile overrides do not count here.
        return autoHost || autoStartMatch || joinAddress != null || screenshotPath != null
                || startScreenName != null || startWeapon != null || launchAction != null
                || botCount > 0;
    }

    public HudRenderer hud;
    /**
     * Zero until the first capped frame; render skips sleeping while it is zero.
     */
    private long lastFrameNanos;

    public Skin skin;
    /**
     * Set at the first preload step and used to log the total preload time in ms.
     */
    private long preloadStartNanos;
    public SoundBank soundManager;
    /**
     * Sons da partida pré-carregados aos poucos no celular enquanto nenhuma tela de partida está aberta.
     */
    private SoundBank preloadSoundBank;

    public GameServer gameServer;


    /**
     * Created lazily on the first preload step; dispose frees it only if it exists.
     */
    public SoundBank getPreloadSoundBank() {
        if (preloadSoundBank == null) preloadSoundBank = new SoundBank();
        return preloadSoundBank;
    }

    /**
     * Trilhas tocadas em ordem durante o menu (cíclicas — o laço volta ao início).
     */
    private static final String[] musicTracks = {"MenuTrackMachinesOfWar.wav", "MenuTrackConvergeceOriginalMix.wav", "MenuTrackProgenitorOriginalMix.wav"};
    private Music music;
    /**
     * Grows with each finished track; playMusic takes it modulo the track count, so 4 plays track
     * 1.
     */
    private int trackIndex;

    public static boolean isMobile() {
        Application app = Gdx.app;
        // With no Gdx.app yet, this returns false.
        return app != null && (app.getType() == Application.ApplicationType.Android || Gdx.app.getType() == Application.ApplicationType.iOS);
    }

    /** Devolve 1 em celulares e 0 nas demais plataformas. */
    public static int isMobileFlag() {
        return isMobile() ? 1 : 0;
    }

    // A instância que está rodando agora.
    private static MainGame activeInstance;

    /**
     * Libera a instância anterior (fecha o login e para o servidor).
     */
    private void releaseOldInstance() {
        // Errors are logged and swallowed so that the new instance's create still runs.
        try {
            if (accountClient != null) accountClient.close();
            stopServer();
        } catch (RuntimeException e) {
            Gdx.app.error("MainGame", "liberando a instancia anterior", e);
        }
    }

    /**
     * Envia à plataforma nativa os ícones do aplicativo.
     */
    private static void loadIcons() {
        if (iconConsumer == null) return;
        int[] sizes = {128, 64, 32, 16};
        Array<Pixmap> icons = new Array<Pixmap>();
        for (int size : sizes) {
            FileHandle file = Gdx.files.internal("gwm/Icon/icon" + size + ".png");
            // Missing sizes are skipped; the pixmaps are disposed right after accept, so the
            // consumer must use or copy the pixel data before returning.
            if (file.exists()) icons.add(new Pixmap(file));
        }
        if (!icons.isEmpty()) {
            iconConsumer.accept(icons.toArray(Pixmap.class));
            for (Pixmap p : icons) p.dispose();
        }
    }

    /**
     * Volta ao menu principal encerrando o servidor local; exibe a mensagem, se houver.
     */
    public void openScreen(String notice) {
        // The server stops before setScreen so the crash context has no host tag; the old screen
        // is disposed here because Game.setScreen only hides it, and the message is shown once the
        // menu is active.
        stopServer();
        if (screen != null) screen.dispose();
        MainMenuScreen menu = new HomeScreen(this);
        setScreen(menu);
        if (notice != null) menu.showMessage(notice);
    }

    @Override
    public void create() {
        // When a second MainGame starts in the same process, the previous one's account connection
        // and server are closed first.
        if (activeInstance != null && activeInstance != this) {
            activeInstance.releaseOldInstance();
        }
        activeInstance = this;
        WeaponScene.initialize();
        MainMenuScreen.resetIconTexture();
        PbrShader.releaseWhiteTexture();
        GoldReflectHelper.dispose();
        PakFiles.install();
        if (assetTracePath != null) AssetTracer.install(assetTracePath);
        loadIcons();
        if (onReadyCallback != null) onReadyCallback.run();
        // The profile is loaded before the overrides below so launch values win over saved ones.
        PlayerProfile.load();
        fireFrameRateEvent();
        if (qualityLevel >= 0) PlayerProfile.graphics = qualityLevel;
        if (fovOverride > 0f) PlayerProfile.fov54 = fovOverride;
        if (sensitivityOverride > 0f) PlayerProfile.mouseSensitivity = sensitivityOverride;
        // Formato: estilo[,cor[,contorno]]; o contorno só liga com "1".
        if (crosshairOverride != null) {
            // For "2,5,1" the style is 2, the color 5 and the outline on; a non-numeric field
            // throws NumberFormatException out of create.
            String[] event = crosshairOverride.split(",");
            PlayerProfile.xhairStyle = Integer.parseInt(event[0].trim());
            if (event.length > 1) PlayerProfile.xhairColor = Integer.parseInt(event[1].trim());
            if (event.length > 2) PlayerProfile.xhairOutline = event[2].trim().equals("1");
        }
        if (isMobile()) {
            TouchControls.active = true;
        }
        // Returning here leaves hud, skin, soundManager and accountClient null, which is why
        // render and dispose check them.
        if (!AssetPaths.levelExists()) {
            setScreen(new MissingAssetsScreen());
            return;
        }
        // Only "en", in any case, selects English; every other value, such as "es", becomes "pt".
        if (languageOverride != null) PlayerProfile.language = languageOverride.equalsIgnoreCase("en") ? "en" : "pt";
        Texts.load(PlayerProfile.language);

        hud = new HudRenderer();
        skin = UiSkin.createSkin();
        soundManager = new SoundBank();
        if (isMobile()) {
            // Static limits, so they apply to every SoundBank, including the preload bank.
            SoundBank.maxPerFlush = 6;
            SoundBank.maxActiveVoices = 24;
        }
        soundManager.volume = PlayerProfile.volume;

        accountClient = new AccountClient();

        // Com sessão, sala ou tela pedida entra direto no HomeScreen; --screen=splash mostra o LoadingScreen.
        boolean enterGame = !"splash".equals(startScreenName)
                && (autoHost || joinAddress != null || startScreenName != null);
        setScreen(enterGame ? new HomeScreen(this) : new LoadingScreen(this));
    }

    @Override
    public void dispose() {
        AssetTracer.flush();
        if (accountClient != null) accountClient.close();
        stopServer();
        stopMusic();
        if (screen != null) screen.dispose();
        if (skin != null) skin.dispose();
        if (soundManager != null) soundManager.dispose();
        if (preloadSoundBank != null) preloadSoundBank.dispose();
        SceneCache.disposeSceneAssets();
        if (hud != null) hud.dispose();
    }

    /**
     * Avança para a próxima trilha quando a atual termina.
     */
    private void onTrackFinished(Music ignored) {
        // trackIndex is advanced first so playMusic picks the next track; postRunnable defers
        // creating it to the render thread.
        trackIndex++;
        Gdx.app.postRunnable(this::playMusic);
    }

    public void playMusic() {
        // An early return keeps a playing track from restarting; if the file is missing, music
        // stays null and nothing plays.
        if (music != null && music.isPlaying()) return;
        stopMusic();
        FileHandle file = Gdx.files.internal("gwm/Music/" + musicTracks[trackIndex % musicTracks.length]);
        if (!file.exists()) return;
        music = Gdx.audio.newMusic(AudioCache.loadAudio(file, true));
        music.setVolume(PlayerProfile.musicVolume);
        music.setOnCompletionListener(this::onTrackFinished);
        music.play();
    }

    public void setMusicVolume(float volume) {
        // Stored in the profile so the next track created by playMusic uses it too.
        PlayerProfile.musicVolume = volume;
        if (music != null) music.setVolume(volume);
    }

    /**
     * Desliga o servidor local. Idempotente.
     */
    public void stopServer() {
        if (gameServer != null) {
            gameServer.stop();
            // Cleared so later calls and the host tag in setScreen see no server.
            gameServer = null;
        }
    }

    public void stopMusic() {
        if (music != null) {
            music.stop();
            music.dispose();
            music = null;
        }
    }

    @Override
    public void render() {
        // Limita a taxa de quadros no celular ao valor do perfil.
        if (isMobile() && PlayerProfile.fpsCap < 120) {
            // With fpsCap 60, minNanos is 16,666,666; the sleep ends about 1 ms early, and caps of
            // 120 or more are not throttled.
            long minNanos = 1_000_000_000L / PlayerProfile.fpsCap;
            long now = System.nanoTime();
            long sleepNanos = lastFrameNanos + minNanos - now - 1_000_000L;
            // No sleep on the first frame, or when the computed wait is zero or less, or not below
            // a full frame.
            if (lastFrameNanos != 0 && sleepNanos > 0 && sleepNanos < minNanos) {
                try {
                    // Splits nanoseconds into ms plus remainder, e.g. 10,500,000 → 10 ms and
                    // 500,000 ns.
                    Thread.sleep(sleepNanos / 1_000_000L, (int) (sleepNanos % 1_000_000L));
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag that sleep cleared.
                    Thread.currentThread().interrupt();
                }
            }
            // Taken after the sleep so the next frame is measured from this moment.
            lastFrameNanos = System.nanoTime();
        }
        MouseDelta.updateDelta();
        if (accountClient != null) {
            ExpTable.load(accountClient.takeLevels());
            ShopDataLoader.applyShopTable(accountClient.takeShop());
            AccountNetwork.Profile profile = accountClient.takeProfile();
            if (profile != null) {
                boolean fresh = accountClient.takeLogin();
                // On a fresh login, success stores the current loadout as the last signature so it
                // is not sent back at once; on failure null forces the next check to send it.
                boolean ok = PlayerProfile.applyProfile(profile, fresh);
                if (fresh) lastLoadoutSignature = ok ? PlayerProfile.serializeLoadout() : null;
                // The token of a sign-in signs in again on the next start, whichever screen is open.
                String token = accountClient.takeToken();
                if (token != null) {
                    PlayerProfile.accountToken = token;
                    PlayerProfile.savePreferences();
                }
            }
            PlayerProfile.expireTimers();
            // The loadout is sent only while logged in, and only when its serialized form differs
            // from the last one sent or received.
            if (accountClient.loggedIn() && !PlayerProfile.serializeLoadout().equals(lastLoadoutSignature)) {
                lastLoadoutSignature = PlayerProfile.serializeLoadout();
                accountClient.send(PlayerProfile.buildSaveLoadout());
            }
        }
        // Everything after this draws over the active screen.
        super.render();
        // No celular, fora das telas de partida, pré-carrega aos poucos os sons da partida.
        if (isMobile() && !(screen instanceof GameScreen) && !(screen instanceof MatchLoadingScreen)
                && (preloadSoundBank == null || !preloadSoundBank.isPreloadDone())) {
            if (preloadStartNanos == 0L) {
                preloadStartNanos = System.nanoTime();
            }
            // Each step gets a 4,000,000 ns (4 ms) budget; once the bank reports done, the
            // condition above stops further steps.
            if (getPreloadSoundBank().preloadStep(4_000_000L)) {
                Gdx.app.log("CARREGAMENTO", "sons da partida prontos no menu em "
                        + (System.nanoTime() - preloadStartNanos) / 1_000_000L + " ms");
            }
        }
        if (accountClient != null && hud != null) {
            AccountNetwork.FriendNotice received;
            // Every pending notice is drained this frame, each with a confirm sound, before the
            // bar draws with the frame delta.
            while ((received = accountClient.pollNotice()) != null) {
                noticeQueue.queueFriendNotice(received);
                if (soundManager != null) soundManager.play("sfx_menu_confirm");
            }
            noticeQueue.render(hud, Gdx.graphics.getDeltaTime());
        }
        // Runs last, after the screen and the notices have had the chance to request sounds.
        if (soundManager != null) soundManager.flush();
    }

    @Override
    public void resume() {
        // Pak files are reinstalled before Game resumes the screen, which may read assets.
        PakFiles.reinstall();
        super.resume();
    }

    @Override
    public void setScreen(Screen screen) {
        // Produces, e.g., "GameScreen (anfitriao da sala)" while hosting, and "-" for a null
        // screen, before the new screen is shown.
        CrashLogger.context = (screen == null ? "-" : screen.getClass().getSimpleName())
                + (gameServer != null ? " (anfitriao da sala)" : "");
        super.setScreen(screen);
    }

}
