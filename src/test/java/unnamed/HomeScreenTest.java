/*
 * Each test starts the desktop launcher or MenuDriver in a separate JVM under xvfb-run, working
 * from a fresh temporary folder that also serves as user.home and whose gwm entry links to
 * assets/gwm. The tests then assert on the child's captured output. Some of them first start a
 * real GameServer or AccountServer in this JVM on a free loopback port for the child to reach.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import accountserver.AccountServer;
import com.bravobex.game.desktop.DesktopLauncher;
import com.bravobex.game.net.GameServer;
import java.io.File;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The home menu in the desktop game, run under Xvfb from a folder that holds the game's data. */
public class HomeScreenTest {
    private File dir;

    @Before
    public void folder() throws Exception {
        dir = Files.createTempDirectory("gwm-menu").toFile();
        // A symbolic link instead of a copy, so the game data is shared while the child's output
        // and stored files stay in the temporary folder.
        Files.createSymbolicLink(new File(dir, "gwm").toPath(), new File("assets/gwm").getAbsoluteFile().toPath());
    }

    @After
    public void removeFolder() throws Exception {
        // Reverse order deletes children before their directories; Files.walk does not follow the
        // gwm link, so only the link goes, not the data it points to.
        if (dir != null) Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
    }

    /** Runs the game's main class with the test class path; returns its output. */
    private String run(Class<?> main, String... args) throws Exception {
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // user.home points at the temporary folder, so what the game keeps under the home
        // directory starts empty in each test.
        List<String> command = new ArrayList<>(Arrays.asList("xvfb-run", "-a", "-s", "-screen 0 1280x720x24",
                System.getProperty("java.home") + "/bin/java", "-Duser.home=" + dir, "-cp", classPath, main.getName()));
        command.addAll(Arrays.asList(args));
        File log = new File(dir, "out.txt");
        Process game = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
        // After 120 s the whole child tree is killed, and the test fails on whatever output was
        // written by then.
        if (!game.waitFor(120, TimeUnit.SECONDS)) {
            game.descendants().forEach(ProcessHandle::destroyForcibly);
            game.destroyForcibly();
        }
        return new String(Files.readAllBytes(log.toPath()));
    }

    @Test
    public void autohostReachesTheLobbyOfTheRoomItHosts() throws Exception {
        File shot = new File(dir, "lobby.png");
        String out = run(DesktopLauncher.class, "--autohost", "--screen", "lobby", "--shotdelay", "1", "--screenshot", shot.getPath());
        assertTrue(out, out.contains("Jogador entrou"));
        assertTrue(out, shot.length() > 0);
        // The capture is the screen as shown: no pixel is see-through.
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(shot);
        // >>> 24 takes the alpha byte of each pixel; 255 means fully opaque.
        for (int x = 0; x < image.getWidth(); x++) for (int y = 0; y < image.getHeight(); y++) assertTrue(image.getRGB(x, y) >>> 24 == 255);
    }

    @Test
    public void lanRoomFoundOnLoopbackIsJoined() throws Exception {
        GwmFolder.use();
        int tcp;
        while (true) {
            // The server's UDP port is its TCP port plus one, so both are bound together; if the
            // UDP port is taken the loop tries a new pair.
            try (ServerSocket s = new ServerSocket(0); DatagramSocket d = new DatagramSocket(s.getLocalPort() + 1)) {
                tcp = s.getLocalPort();
                break;
            } catch (java.net.SocketException taken) {
                // the next port is in use: try another pair
            }
        }
        GameServer server = new GameServer("Map01", 0, 50);
        server.roomName = "Sala LAN";
        // Announced on the LAN so that the child's SEARCH step can list the room, which the next
        // step clicks by this name.
        server.announceLan = true;
        server.start(tcp, tcp + 1);
        try {
            // The steps go in args[0]; the remaining arguments are passed to the launcher.
            String out = run(MenuDriver.class, "click:SEARCH|click:Sala LAN|lobby", "--lang", "en", "--screen", "menu");
            assertTrue(out, out.contains("reached: lobby"));
        } finally {
            // The server stops even when the assertion fails.
            server.stop();
        }
    }

    @Test
    public void touchLayoutEditorClosesWithOk() throws Exception {
        String out = run(MenuDriver.class, "click:TOUCH|click:OK|closed:OK", "--lang", "en", "--screen", "menu", "--touch");
        assertTrue(out, out.contains("reached: closed:OK"));
    }

    private AccountServer accounts;

    /** Starts an account server stand-in on a free port, named in the game folder's servidor.properties. */
    private void startAccounts() throws Exception {
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        accounts = new AccountServer(port);
        accounts.start();
        // Written into the child's working folder, naming the port the probe just freed.
        Files.write(new File(dir, "servidor.properties").toPath(), ("host=127.0.0.1\nport=" + port + "\n").getBytes());
    }

    @After
    public void stopAccounts() {
        if (accounts != null) accounts.stop();
    }

    /**
     * A shared step list that fills in the account form and registers; it is done once the menu
     * shows Tester1 signed in.
     */
    private static final String REGISTER = "click:ACCOUNT|click:Jogador|type:Tester1|click:Password|type:secret1"
            + "|click:E-mail (to register)|type:t1@example.com|click:REGISTER|signedin:Tester1";

    @Test
    public void signsInToTheAccountServerFromTheMenu() throws Exception {
        startAccounts();
        String out = run(MenuDriver.class, REGISTER, "--lang", "en", "--screen", "menu");
        assertTrue(out, out.contains("reached: signedin:Tester1"));
        // The stored token signs in while the hosted room's lobby opens; the new token it gets is kept.
        out = run(MenuDriver.class, "lobby|signedin:Tester1", "--lang", "en", "--autohost");
        assertTrue(out, out.contains("reached: signedin:Tester1"));
        // A third run in the same folder, with no autohost, checks that the token kept from the
        // second run still signs in.
        out = run(MenuDriver.class, "signedin:Tester1", "--lang", "en", "--screen", "menu");
        assertTrue(out, out.contains("reached: signedin:Tester1"));
    }

    @Test
    public void weaponIsUpgradedFromTheInventory() throws Exception {
        startAccounts();
        // After registering, the steps buy one M4A1 level, wait for the coin text, close the
        // dialog with OK, then try again and wait for the refusal.
        String out = run(MenuDriver.class, REGISTER + "|click:Inventory|click:UPGRADE|click:YES|level:M4A1:1|shows:Coins 500"
                + "|click:OK|click:UPGRADE|shows:Your level is too low.", "--lang", "en", "--screen", "menu");
        // The first level is bought; the second needs a higher player level.
        assertTrue(out, out.contains("reached: level:M4A1:1"));
        assertTrue(out, out.contains("reached: shows:Coins 500"));
        assertTrue(out, out.contains("reached: shows:Your level is too low."));
    }
}
