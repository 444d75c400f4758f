package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.bravobex.game.desktop.DesktopLauncher;
import java.util.Arrays;

/**
 * Test driver: starts the desktop game and works its menus as a player would. args[0] holds the
 * steps, split by '|': "click:TEXT" presses the shown widget of that text, "type:TEXT" types into the
 * focused field, "lobby" waits for LobbyScreen, "signedin:NICK" for the account of that nick,
 * "closed:TEXT" until no widget of that text is shown, "shows:TEXT" until a shown text holds TEXT,
 * "level:WEAPON:N" until the profile's weapon and its variant are at level N. Each
 * step done prints "reached: STEP"; the game exits after the last one.
 */
public final class MenuDriver implements Runnable {
    private final String[] steps;
    private int next;
    private long deadline = System.currentTimeMillis() + 60000;

    private MenuDriver(String[] steps) {
        this.steps = steps;
    }

    public static void main(String[] args) throws Exception {
        MenuDriver driver = new MenuDriver(args[0].split("\\|"));
        Thread start = new Thread(() -> {
            while (Gdx.app == null) Thread.yield();
            Gdx.app.postRunnable(driver);
        });
        start.setDaemon(true);
        start.start();
        DesktopLauncher.main(Arrays.copyOfRange(args, 1, args.length));
    }

    @Override
    public void run() {
        if (System.currentTimeMillis() > deadline) {
            System.out.println("timed out at: " + steps[next]);
            Gdx.app.exit();
            return;
        }
        MainGame game = (MainGame) Gdx.app.getApplicationListener();
        if (game.getScreen() instanceof UiScreen && step(game, (UiScreen) game.getScreen(), steps[next])) {
            System.out.println("reached: " + steps[next]);
            deadline = System.currentTimeMillis() + 30000;
            if (++next == steps.length) {
                Gdx.app.exit();
                return;
            }
        }
        Gdx.app.postRunnable(this);
    }

    private static boolean step(MainGame game, UiScreen screen, String step) {
        String arg = step.substring(step.indexOf(':') + 1);
        InputProcessor input = Gdx.input.getInputProcessor();
        if (step.startsWith("click:")) {
            Widget target = find(screen.root, arg);
            if (target == null) return false;
            int x = (int) ((target.posX + target.width / 2) * Gdx.graphics.getWidth() / screen.view.designWidth);
            int y = (int) ((target.posY + target.height / 2 - screen.view.offsetY) * Gdx.graphics.getHeight() / screen.view.designHeight);
            input.touchDown(x, y, 0, 0);
            input.touchUp(x, y, 0, 0);
            return true;
        }
        if (step.startsWith("type:")) {
            for (int i = 0; i < 20; i++) input.keyTyped('\b');
            for (char c : arg.toCharArray()) input.keyTyped(c);
            return true;
        }
        if (step.startsWith("closed:")) return find(screen.root, arg) == null;
        if (step.startsWith("shows:")) return shows(screen.root, arg);
        if (step.startsWith("level:")) {
            String[] weapon = arg.split(":");
            int level = Integer.parseInt(weapon[1]);
            return PlayerProfile.getWeaponLevel(weapon[0]) == level && PlayerProfile.resolveVariant(Weapon.getByName(weapon[0])).level == level;
        }
        if (step.startsWith("signedin:")) return game.accountClient.loggedIn() && arg.equals(PlayerProfile.playerName);
        return step.equals("lobby") && screen instanceof LobbyScreen;
    }

    /** The last shown widget whose text is {@code text}, so the topmost popup wins. */
    private static Widget find(Widget node, String text) {
        if (!node.visible) return null;
        Widget found = text.equals(Texts.resolve(node.textOverride != null ? node.textOverride : node.definition.value)) ? node : null;
        for (Widget child : node.children) {
            Widget inChild = find(child, text);
            if (inChild != null) found = inChild;
        }
        return found;
    }

    private static boolean shows(Widget node, String text) {
        if (!node.visible) return false;
        if (Texts.resolve(node.textOverride != null ? node.textOverride : node.definition.value).contains(text)) return true;
        for (Widget child : node.children) if (shows(child, text)) return true;
        return false;
    }
}
