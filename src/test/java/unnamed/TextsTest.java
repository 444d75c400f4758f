package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The game's texts in English and Portuguese, as the screens resolve and format them. */
public class TextsTest {

    @Test
    public void resolvesAndFormatsInBothLanguages() {
        GwmFolder.use();
        GwmFolder.write("gwm/Texts/Texts.xml", GwmFolder.sheet("KEY|LANG_ENGLISH|LANG_PORTUGUESE",
                "TXT_PLAY|PLAY|JOGAR", "TXT_ONLY_EN|Only English|", "TXT_BAG|BAG|SACO", "TXT_TIME_DAY_HOUR|{0} d {1} h|{0} dia(s) {1} h"));
        Texts.load("en");
        PlayerProfile.language = "pt";
        Texts.load("pt");
        assertEquals("JOGAR", Texts.resolve("TXT_PLAY"));
        assertEquals("Only English", Texts.resolve("TXT_ONLY_EN"));
        // The game's own Portuguese texts win over the sheet; get always answers in English.
        assertEquals("MOCHILA", Texts.resolve("TXT_BAG"));
        assertEquals("BAG", Texts.get("TXT_BAG"));
        assertEquals("1 dia(s) 1 h", PlayerProfile.formatDuration(90061000L));
        assertEquals("Sim", Localizer.localize("Sim", "Yes"));

        PlayerProfile.language = "en";
        Texts.load("en");
        assertEquals("PLAY", Texts.resolve("TXT_PLAY"));
        assertEquals("2 d 3 h", Texts.format("TXT_TIME_DAY_HOUR", 2, 3));
        assertEquals("TXT_UNKNOWN", Texts.resolve("TXT_UNKNOWN"));
        assertEquals("Yes", Localizer.localize("Sim", "Yes"));
    }
}
