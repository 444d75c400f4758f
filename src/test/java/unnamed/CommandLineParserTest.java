/*
 * Feeds the launch parser a full argument list and checks the static settings it writes into
 * MainGame, GameServer and TouchControls. A second, shorter list then checks the values produced
 * by a lowercase mode name and by an unrecognised bot level.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravobex.game.net.GameServer;
import org.junit.Test;

/** The launch options (desktop arguments, Android intent extra) and the settings they apply. */
public class CommandLineParserTest {

    @Test
    public void appliesTheLaunchOptions() {
        // The field is static and an earlier test may have set it, so it is cleared here to give
        // the assertNull below meaning.
        MainGame.languageOverride = null;
        CommandLineParser.parseArgs(new String[] {"--teamnames", "[AB] Alfa|[CD] Beta|x", "--mode", "BOMB", "--bots", "3",
                "--botlevel", "hard", "--graphics", "low", "--pos", "1.5, 2", "--autohost", "unknown", "--touch", "--lang"});
        // The names are split at the first '|' only, so the third part stays attached to the
        // second name.
        assertArrayEquals(new String[] {"[AB] Alfa", "[CD] Beta|x"}, GameServer.debugTeamNames);
        assertEquals(2, MainGame.modeOverride);
        assertEquals(3, MainGame.botCount);
        assertEquals(2, MainGame.botLevel);
        assertEquals(0, MainGame.qualityLevel);
        // --pos takes comma-separated numbers, spaces allowed; the three components it does not
        // give stay zero.
        assertArrayEquals(new float[] {1.5f, 2, 0, 0, 0}, MainGame.startPosition, 0f);
        assertTrue(MainGame.autoHost);
        assertTrue(TouchControls.active);
        // A value flag given last, with no value, is ignored.
        assertNull(MainGame.languageOverride);

        // The settings are static, so this parse overwrites the first one's values: tdm yields
        // mode 0 and the level '?' yields 1.
        CommandLineParser.parseArgs(new String[] {"--mode", "tdm", "--botlevel", "?"});
        assertEquals(0, MainGame.modeOverride);
        assertEquals(1, MainGame.botLevel);
    }
}
