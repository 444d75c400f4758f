/*
 * Checks the match screen in two ways. winnerEncodings asks GameScreen.isWinner about a session
 * whose player has id 4 and is on team 2. trainingMatchRunsToResult runs this class's main in a
 * child JVM and passes only if that process exits with code 0 within 240 s and prints the success
 * line. In the child, the game runs on the main thread while play, on a daemon thread, hosts and
 * joins the match and drives the screens through Gdx.app.postRunnable. The fields failure and
 * botHit carry the script's outcome across threads.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.bravobex.game.net.GameClient;
import com.bravobex.game.net.GameServer;
import com.bravobex.game.net.Network;
import com.bravobex.game.net.Session;
import java.io.File;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/**
 * The match screen. The whole match runs in a child JVM (working directory assets/, as the desktop
 * game), under xvfb-run when there is no display: a training room with one bot hosted on
 * loopback, joined and started through the game's own classes, then MatchLoadingScreen,
 * GameScreen with the player aiming at the bot and holding FIRE (hits count only as the server
 * judges them) until a kill ends the match, and ResultScreen.
 */
public class GameScreenTest {
    @Test
    public void winnerEncodings() {
        GameClient client = new GameClient();
        try {
            Network.JoinResponse joined = new Network.JoinResponse();
            joined.yourId = 4;
            Network.PlayerInfo me = new Network.PlayerInfo();
            me.id = 4;
            me.team = 2;
            joined.players = new Network.PlayerInfo[] {me};
            Session session = new Session(client, joined);
            // A positive winner is a team and a negative one is a player id negated: team 2 and -4
            // match this player, while team 1, -5, WINNER_DRAW and 0 do not.
            assertTrue(GameScreen.isWinner(session, 2));
            assertFalse(GameScreen.isWinner(session, 1));
            assertTrue(GameScreen.isWinner(session, -4));
            assertFalse(GameScreen.isWinner(session, -5));
            assertFalse(GameScreen.isWinner(session, Network.WINNER_DRAW));
            assertFalse(GameScreen.isWinner(session, 0));
            assertEquals("CAIXA 99", GameScreen.rewardText(99));
        } finally {
            // The GameClient is closed even when an assertion fails.
            client.close();
        }
    }

    @Test
    public void trainingMatchRunsToResult() throws Exception {
        // Surefire puts the test class path in this property; a plain run falls back to
        // java.class.path, so the child loads the same classes.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> command = new ArrayList<>();
        // Without a DISPLAY variable the child runs under xvfb-run on a 1280x720 virtual screen;
        // -a picks a free display number.
        if (System.getenv("DISPLAY") == null) command.addAll(List.of("xvfb-run", "-a", "-s", "-screen 0 1280x720x24"));
        command.addAll(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classPath, GameScreenTest.class.getName()));
        File log = File.createTempFile("match", ".log");
        log.deleteOnExit();
        // The child works from assets/, and its stdout and stderr go together into the log that
        // the assertion message quotes.
        Process process = new ProcessBuilder(command).directory(new File("assets")).redirectErrorStream(true).redirectOutput(log).start();
        boolean done = process.waitFor(240, TimeUnit.SECONDS);
        if (!done) {
            // On timeout the descendants are killed first, because under xvfb-run the java process
            // is a child of the wrapper, not the process itself.
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
        }
        String out = new String(java.nio.file.Files.readAllBytes(log.toPath()));
        // Shows only the last 6000 characters of the log on failure. All three conditions must
        // hold: the child finished in time, exited with code 0 and printed the success line.
        assertTrue(out.substring(Math.max(0, out.length() - 6000)), done && process.exitValue() == 0 && out.contains("MATCH ENDED AFTER A HIT"));
    }

    /**
     * Written by the script thread and read by main after the application loop returns; volatile
     * makes that write visible there.
     */
    private static volatile String failure;
    /**
     * Set on the render thread once any bot shows less than full health; play checks it at the
     * end.
     */
    private static volatile boolean botHit;

    /** The child JVM: the game on the main thread, the player's script on another. */
    public static void main(String[] args) throws Exception {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setWindowedMode(960, 540);
        // A preferences path named by the process id keeps this run's stored settings apart from
        // any other run's.
        config.setPreferencesConfig(new File(System.getProperty("java.io.tmpdir"), "gwm-prefs-" + ProcessHandle.current().pid()).getPath(),
                Files.FileType.Absolute);
        MainGame game = new MainGame();
        TouchControls.active = true; // as --touch: the script presses FIRE as a touch button would
        Thread script = new Thread(() -> {
            try {
                play(game);
            } catch (Throwable e) {
                e.printStackTrace();
                failure = String.valueOf(e);
            }
            // Exit is requested whether the script passed or failed, which lets the
            // Lwjgl3Application constructor below return.
            Gdx.app.exit();
        });
        script.setDaemon(true);
        script.start();
        // Runs the render loop on this thread until Gdx.app.exit.
        new Lwjgl3Application(game, config);
        System.out.println(failure == null ? "MATCH ENDED AFTER A HIT" : "FAILED: " + failure);
        // The exit code is what trainingMatchRunsToResult reads as the result.
        System.exit(failure == null ? 0 : 1);
    }

    private static void play(MainGame game) throws Exception {
        // A 200 s deadline, shorter than the parent's 240 s wait, shared by every wait in this
        // script.
        long deadline = System.currentTimeMillis() + 200_000;
        while (Gdx.app == null || game.getScreen() == null || game.getScreen() instanceof LoadingScreen) await(deadline);
        if (game.getScreen() instanceof MissingAssetsScreen) throw new AssertionError("no game data");
        int tcp, udp;
        // Binding port 0 for both sockets finds free TCP and UDP ports; the sockets close before
        // the server binds those ports.
        try (ServerSocket s = new ServerSocket(0); DatagramSocket d = new DatagramSocket(0)) {
            tcp = s.getLocalPort();
            udp = d.getLocalPort();
        }
        GameServer server = new GameServer("Map01", Network.MODE_FREE_FOR_ALL, 2);
        server.training = true;
        server.bots = 1;
        server.botLevel = 0;
        server.botsNearOwner = true;
        server.spawnProtectionSeconds = 0;
        server.start(tcp, udp);
        game.gameServer = server;
        GameClient client = new GameClient();
        client.connect("127.0.0.1", tcp, udp);
        Network.JoinRequest join = new Network.JoinRequest();
        join.name = "Jogador";
        join.character = PlayerProfile.character;
        // The first weapon of the active loadout is used both as primary and as the held weapon.
        join.primary = join.weapon = Weapon.findByName(PlayerProfile.loadouts[PlayerProfile.activeBag][0]).id;
        client.sendTCP(join);
        Object reply;
        while (!((reply = client.poll()) instanceof Network.JoinResponse)) await(deadline);
        Session session = new Session(client, (Network.JoinResponse) reply);
        session.send(new Network.StartMatch());
        Object msg;
        while (!((msg = session.poll()) instanceof Network.MatchStart)) await(deadline);
        Network.MatchStart start = (Network.MatchStart) msg;
        // Screen changes are posted to the render thread instead of being made from this script
        // thread.
        Gdx.app.postRunnable(() -> game.setScreen(new MatchLoadingScreen(game, session, start)));
        // Every frame: aim at the bot's chest and hold FIRE.
        while (!(game.getScreen() instanceof ResultScreen)) {
            // Runs on the render thread, where screen and player state live; the script posts one
            // such task about every 15 ms.
            Gdx.app.postRunnable(() -> {
                if (!(game.getScreen() instanceof GameScreen)) return;
                GameScreen screen = (GameScreen) game.getScreen();
                for (RemotePlayer bot : screen.remotes.values()) {
                    // only the player's hits, judged by the server, lower the bot's health
                    if (bot.health < GameServer.maxHealth(bot.info.character, ConsumerItem.findByName(bot.info.back))) botHit = true;
                    if (!screen.player.alive || !bot.isActive()) continue;
                    // The aim point is 1.2 units above the bot's position, taken relative to the
                    // camera.
                    Vector3 to = new Vector3(bot.getPosition()).add(0, 1.2f, 0).sub(screen.camera.position);
                    // Yaw 0 looks along -z: for a bot straight ahead, to = (0, 0, -5) gives
                    // atan2(0, 5) = 0 for yaw, and pitch is atan2(0, 5) = 0 as well.
                    screen.player.yaw = MathUtils.atan2(-to.x, -to.z) * MathUtils.radiansToDegrees;
                    screen.player.pitch = MathUtils.atan2(to.y, (float) Math.sqrt(to.x * to.x + to.z * to.z)) * MathUtils.radiansToDegrees;
                    // Holds FIRE for this frame as a touch button would, which works because main
                    // set TouchControls.active.
                    TouchControls.markPressed(Controls.Action.FIRE);
                }
            });
            Thread.sleep(15);
            await(deadline);
        }
        // Passes only if a result arrived, its winner is negative (a player id, as in isWinner
        // above) and the bot took at least one hit.
        if (session.result == null || session.result.winner >= 0 || !botHit) throw new AssertionError("no kill or no hit");
    }

    private static void await(long deadline) throws InterruptedException {
        // Every wait in play goes through here, so the deadline is checked at each 10 ms step; the
        // message shows whether Gdx.app exists yet.
        if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out on " + Gdx.app);
        Thread.sleep(10);
    }
}
