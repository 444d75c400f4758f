package unnamed;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/* Carrega o UI.xml (sem XmlReader): vira um mapa "name" -> UiElement,
 * com os filhos aninhados em cada elemento */
public class UiLoader {
    private static final Pattern tagPattern = Pattern.compile("<(/?)(Package|Element)\\b([^>]*?)(/?)>");
    private static final Pattern attributePattern = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"");

    private final ObjectMap elements = new ObjectMap();

    public UiLoader(FileHandle fileHandle) {
        /* um Package fecha todos os Element que ficaram abertos, entao em
           vez de usar XmlReader aqui as tags sao recortadas na mao */
        String xml = fileHandle.readString("UTF-8").replaceAll("(?s)<!--.*?-->", "");
        // Stack of open Elements. New elements attach to the top one, or become roots when the
        // stack is empty.
        Array open = new Array();
        Matcher m = tagPattern.matcher(xml);
        while (m.find()) {
            boolean close = !m.group(1).isEmpty();
            boolean element = m.group(2).equals("Element");
            boolean leaf = !m.group(4).isEmpty();
            if (!element) {
                // Any Package tag, open or close, resets nesting.
                open.clear();
                continue;
            }

            if (close) {
                // A stray closing tag on an empty stack is ignored.
                if (open.notEmpty()) open.pop();
                continue;
            }

            ObjectMap attributes = new ObjectMap();
            Matcher a = attributePattern.matcher(m.group(3));
            while (a.find()) if (!attributes.containsKey(a.group(1))) attributes.put(a.group(1), a.group(2));

            UiElement child = new UiElement((String) attributes.get("name", ""), attributes);
            // Root names go into one map, so a later root with the same name replaces the earlier
            // one.
            if (open.isEmpty()) elements.put(child.name, child);
            else ((UiElement) open.peek()).children.add(child);
            // Self-closing elements are never pushed, so they can't take children.
            if (!leaf) open.add(child);
        }
    }

    public UiElement getElement(String name) {
        UiElement element = (UiElement) elements.get(name);
        if (element != null) return element;
        Errors.fail("Elemento nao existe no UI.xml: ", name);
        return null;
    }
}
