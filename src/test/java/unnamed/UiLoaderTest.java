/*
 * Writes a small UI XML to a temporary file, loads it with UiLoader and checks several rules.
 * Roots are found by their full slash-separated names, with their attributes and nested children.
 * Commented-out elements are skipped, an unclosed Element ends at its Package, and a Widget keeps
 * the element objects it is built from.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.badlogic.gdx.files.FileHandle;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class UiLoaderTest {

    @Test
    public void readsRootsByFullPathWithTheirChildren() throws Exception {
        File xml = File.createTempFile("UI-test", ".xml");
        xml.deleteOnExit();
        // The second Package follows the first one's closing tag, so the text has two top-level
        // elements, and both are read.
        Files.writeString(xml.toPath(), "<Package name=\"UI\">\n"
                + " <Element name=\"InGameUI/DeathLog\" width=\"300\" alignX=\"Right\">\n"
                + "  <Element name=\"Text\" type=\"Text\" font=\"ArialBold\"/>\n"
                + "  <!-- <Element name=\"Hidden\"/> -->\n"
                + "  <Element name=\"Row\"><Element name=\"Icon\" type=\"Sprite\"/></Element>\n"
                + " </Element>\n"
                + " <Element name=\"Open\">\n"
                + "</Package>\n"
                + "<Package name=\"More\"><Element name=\"MessageBox/OK\" type=\"Rect\" color=\"228eaa\"/></Package>\n");
        UiLoader loader = new UiLoader(new FileHandle(xml));

        UiElement log = loader.getElement("InGameUI/DeathLog");
        assertEquals(300f, log.width, 0f);
        assertEquals(1, log.alignX);
        // Text and Row are counted; Hidden sits inside an XML comment, and Icon belongs to Row.
        assertEquals(2, log.children.size);
        assertEquals(UiElement.ElementType.TEXT, log.findChild("Text").type);
        assertEquals("ArialBold", log.findChild("Text").font);
        assertNull(log.findChild("Hidden"));
        assertEquals("Icon", log.findChild("Row").children.first().name);
        // A Package closes the Element left open, so the next Package's element is a root again.
        assertEquals(0, loader.getElement("Open").children.size);
        assertEquals(UiElement.ElementType.RECT, loader.getElement("MessageBox/OK").type);

        // The screens build their widgets from these elements, children included.
        Widget widget = new Widget(log);
        assertSame(log.findChild("Row").children.first(), widget.findDescendant("Icon").definition);
        try {
            // DeathLog is only the tail of InGameUI/DeathLog, so looking it up must throw.
            loader.getElement("DeathLog");
            fail("a name that is not a root was found");
        } catch (RuntimeException expected) {
            assertEquals("Elemento nao existe no UI.xml: DeathLog", expected.getMessage());
        }
    }
}
