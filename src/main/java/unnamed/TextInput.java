package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;

/** Campo de texto sobre um Widget: guarda o texto digitado, filtra a digitacao e desenha o texto (no filho
 *  Text/MSG) com um caret piscando logo depois dele. */
public class TextInput {
    /** O widget do campo. */
    public final Widget node;

    /**
     * This layout is shared by every TextInput, so draw calls must not overlap.
     */
    private static final GlyphLayout layout = new GlyphLayout();

    /** O texto digitado (o buffer e' reaproveitado a cada alteracao). */
    private final StringBuilder text = new StringBuilder();
    /** O nodo que recebe o texto dentro do widget: o filho Text/MSG, se existir; senao o proprio widget. */
    private final Widget labelNode;

    private Widget caretNode;

    /** Limite de digitacao. */
    public int maxLength = 16;
    /** Caracteres aceitos alem de letras/digitos; null aceita qualquer um. */
    public String allowedChars;
    /** Dica mostrada (meio transparente) no lugar do texto enquanto nao tem foco e o campo esta vazio. */
    public String placeholder;
    /** true esconde o texto (******) — senhas. */
    public boolean password;

    boolean focused;
    float caretTime; // acumulado pro caret piscar (a digitacao o zera)

    /** Rodado quando chega um ENTER. Null = nada. */
    public Runnable onEnter;

    /** text: o texto inicial. O nodo que recebe o texto e' o filho "Text", o filho "MSG" ou, na falta deles,
     *  o proprio widget. */
    public TextInput(Widget node, String text) {
        this.node = node;
        Widget candidate = node.findChild("Text");
        if (candidate == null) candidate = node.findChild("MSG");
        this.labelNode = candidate != null ? candidate : node;
        // setText runs before the caller can change maxLength, so the initial text is cut at the
        // default 16.
        setText(text);
    }

    /** O texto digitado, sem espacos nas pontas. */
    public String getText() {
        // Leading and trailing spaces never reach the caller, even though they count toward
        // maxLength.
        return text.toString().trim();
    }

    public void setText(String value) {
        text.setLength(0);
        if (value != null) text.append(value.substring(0, Math.min(value.length(), maxLength)));
    }

    void keyTyped(char c) {
        caretTime = 0f; // caret aceso enquanto digita
        if (c == BACKSPACE) {
            if (text.length() > 0) text.setLength(text.length() - 1);
        } else if (c == ENTER_DESKTOP || c == '\n') {
            if (onEnter != null) onEnter.run();
        } else if (c == PASTE) {
            paste(); // CTRL+V
        } else trytoAdd(c);
    }

    /** Cola o clipboard, filtrado pelas mesmas regras da digitacao. */
    public void paste() {
        caretTime = 0f;
        String clipboard = Gdx.app.getClipboard().getContents();
        if (clipboard == null) return;
        // Each character is filtered on its own. Once maxLength is reached, the remaining
        // characters are dropped.
        for (char ch : clipboard.trim().toCharArray()) trytoAdd(ch);
    }

    private void trytoAdd(char ch) {
        // Control characters below space, and DEL, are always rejected, whatever allowedChars
        // says.
        if (text.length() < maxLength && ch >= ' ' && ch != DEL) {
            if (allowedChars == null || Character.isLetterOrDigit(ch) || allowedChars.indexOf(ch) >= 0)
                text.append(ch);
        }
    }

    void draw(HudRenderer context, float delta) {
        caretTime += delta;
        boolean showHint = placeholder != null && !focused && text.length() == 0;
        String shown = password ? Texts.repeat("*", text.length()) : text.toString();
        BitmapFont font = context.getFont(labelNode.definition.font);
        // The available width runs from the label's left edge to the widget's right edge.
        float maxWidth = labelNode == node ? node.width : Math.min(labelNode.width, node.width - (labelNode.posX - node.posX));
        maxWidth -= 2 * 3; // folga de dentro da borda
        layout.setText(font, shown);
        // Cabe todo? senao, corta pelo comeco ate' caber no espaco disponivel (o fim do texto, onde fica o
        // caret, continua visivel)
        if (maxWidth > 0) {
            int start = 0;
            // Leading characters are dropped one at a time until the rest fits. If nothing fits,
            // shown ends up empty.
            while (layout.width > maxWidth && start < shown.length()) {
                start++;
                layout.setText(font, shown.substring(start));
            }
            shown = shown.substring(start);
        }
        // When nothing is shown, the caret sits at the start of the label.
        float width = shown.isEmpty() ? 0f : layout.width;
        labelNode.textOverride = showHint ? placeholder : shown;
        labelNode.opacity = showHint ? 0.5f : 1f; // dica mais apagada

        float lineHeight = font.getCapHeight(); // altura das maiusculas
        // The caret is created only once, on the first draw, with a height of 1.5 times the cap
        // height.
        if (caretNode == null) {
            caretNode = node.addChild(new Widget(UiScreen.newNodeWith(
                    "Caret", "type", "Rect", "color", "ffffff", "width", "2", "height", String.valueOf(1.5f * lineHeight))));
            caretNode.anchored = true;
        }
        // The caret blinks with a 1-second period and is lit for the first 0.55 s of each second.
        caretNode.visible = focused && (caretTime % 1f) < 0.55f && labelNode.width > 0;
        if (!caretNode.visible) return;
        // Posicao relativa ao widget = posicao do nodo do texto + o alinhamento do texto + o texto.
        UiElement definition = labelNode.definition;
        // Negative alignment means left (or bottom), positive means right (or top), and zero means
        // centered.
        float alignX = definition.textAlignX < 0 ? 0 : definition.textAlignX > 0 ? labelNode.width - width : (labelNode.width - width) / 2;
        float alignY = definition.textAlignY < 0 ? 0 : definition.textAlignY > 0 ? labelNode.height - lineHeight : (labelNode.height - lineHeight) / 2;
        caretNode.anchorX = labelNode.posX - node.posX + alignX + width + 1; // logo depois do ultimo caractere
        caretNode.anchorY = labelNode.posY - node.posY + alignY - lineHeight * 0.25f; // desce a borda ate' onde descem g/y/p
    }

    private static final char DEL = 127;
    private static final char BACKSPACE = 8;
    private static final char ENTER_DESKTOP = 13;
    private static final char PASTE = 22; // Ctrl+V
}
