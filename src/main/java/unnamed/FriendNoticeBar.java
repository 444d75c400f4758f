/*
 * Short notification cards that appear stacked at the top right of the HUD. queueFriendNotice
 * turns an AccountNetwork.FriendNotice's kind into a title, a message and an accent color and
 * hands them to addNotice, which appends to a shared queue. Each render call draws at most the
 * first three queued notices and ages only those. Each card slides in from the right edge, fades
 * out near the end of its lifetime, and is removed once that lifetime has passed. render must run
 * every frame with the frame delta, since that delta is the only clock the notices have.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.Array;
import com.bravobex.game.net.AccountNetwork;

/**
 * Notificações passageiras no canto superior direito: card escuro com
 * barra de cor na borda esquerda, que desliza para dentro e some no fim.
 */
public class FriendNoticeBar {
    /**
     * Lifetime in seconds. The first 0.25 s of it is the slide-in and the last 0.5 s is the
     * fade-out.
     */
    private static final float SHOW_TIME = 4.5f;
    private static final float CARD_WIDTH = 300f;
    private static final float CARD_HEIGHT = 50f;
    private static final float MARGIN = 12f;
    /**
     * Vertical distance between stacked cards: 50 px of card plus a 6 px gap, so the second card's
     * top sits at 156 and the third at 212.
     */
    private static final float STACK_STEP = CARD_HEIGHT + 6f;

    /**
     * Kept in arrival order, so the oldest drawn notice is at the top. Notices past the third wait
     * here without aging until a slot frees up.
     */
    private final Array<Notice> notices = new Array<>();
    /**
     * Reset to the design size on every render, so a window resize takes effect on the next frame.
     */
    private final Matrix4 projection = new Matrix4();
    /**
     * Used only to measure the bold text's width before drawing it.
     */
    private final GlyphLayout layout = new GlyphLayout();

    private static class Notice {
        String title;
        String text;
        Color color;
        /**
         * Seconds this notice has spent among the drawn ones. It starts at 0 and grows only while
         * the notice is among the first three.
         */
        float time;
    }

    /** Texto extra da notificação (nome do clã ou mensagem), vazio se ausente. */
    private static String textOf(AccountNetwork.FriendNotice n) {
        String text = n.text;
        // A null text would print as "null" when concatenated into the clan messages, so it
        // becomes empty here.
        return text == null ? "" : text;
    }

    /** Converte uma AccountNetwork.FriendNotice em notificação. */
    public void queueFriendNotice(AccountNetwork.FriendNotice n) {
        // Replaced with an empty string for the same reason: null would appear as "null" in every
        // message below.
        String nick = n.nick != null ? n.nick : "";
        String amigos = Localizer.localize("AMIGOS", "FRIENDS");
        Color green = Color.valueOf("8dc63f");
        Color orange = Color.valueOf("ff9000");
        Color red = Color.valueOf("ed1a4c");
        // Each branch passes the Portuguese and English wording to Localizer.localize. Green marks
        // success, orange pending or neutral states, and red failures.
        switch (n.kind) {
            case 0:
                addNotice(amigos, Localizer.localize("Seu amigo " + nick + " está online",
                        "Your friend " + nick + " is online"), green);
                break;
            case 1:
                addNotice(amigos, Localizer.localize(nick + " quer ser seu amigo",
                        nick + " wants to be your friend"), orange);
                break;
            case 2:
                addNotice(amigos, Localizer.localize(nick + " agora é seu amigo",
                        nick + " is now your friend"), green);
                break;
            case 3:
                addNotice(amigos, Localizer.localize("Pedido de amizade enviado a " + nick,
                        "Friend request sent to " + nick), orange);
                break;
            case 4:
                addNotice(amigos, Localizer.localize("Jogador \"" + nick + "\" não encontrado",
                        "Player \"" + nick + "\" not found"), red);
                break;
            case 5:
                addNotice(amigos, Localizer.localize("Você não pode adicionar a si mesmo",
                        "You can't add yourself"), red);
                break;
            case 6:
                addNotice(amigos, Localizer.localize(nick + " já é seu amigo",
                        nick + " is already your friend"), orange);
                break;
            case 7:
                addNotice(amigos, Localizer.localize("Você já pediu amizade a " + nick,
                        "You already sent " + nick + " a request"), orange);
                break;
            // Kind 8 has no case of its own and ends up in the default branch.
            case 9:
                addNotice(Localizer.localize("CONVITE", "INVITE"),
                        Localizer.localize("Convite enviado a " + nick,
                                "Invite sent to " + nick), green);
                break;
            case 10:
                addNotice(Localizer.localize("CONVITE", "INVITE"),
                        Localizer.localize(nick + " não está online",
                                nick + " is not online"), red);
                break;
            case 11:
                addNotice(Localizer.localize("CONVITE", "INVITE"),
                        Localizer.localize("Sua sala não está no servidor",
                                "Your room is not on the server"), red);
                break;
            case 12:
                addNotice(Localizer.localize("CONVITE", "INVITE"),
                        Localizer.localize("A sala não aceita o aparelho de " + nick,
                                "The room doesn't accept " + nick + "'s device"), red);
                break;
            case 13:
                addNotice(Localizer.localize("CONVITE", "INVITE"),
                        Localizer.localize(nick + " convidou você para a sala",
                                nick + " invited you to a room"), green);
                break;
            case 14:
                String text = n.text;
                // A long chat message is cut to its first 32 characters plus "...". A 40-character
                // message becomes 35 characters, while one of exactly 34 is kept whole.
                if (text != null && text.length() > 34) {
                    text = text.substring(0, 32) + "...";
                }
                addNotice(Localizer.localize("MENSAGEM DE ", "MESSAGE FROM ") + nick,
                        text != null ? text : "", Color.valueOf("39d1e8"));
                break;
            case 15:
                addNotice(Localizer.localize("CLÃ", "CLAN"),
                        Localizer.localize(nick + " convidou você para o clã " + textOf(n),
                                nick + " invited you to the clan " + textOf(n)), orange);
                break;
            case 16:
                addNotice(Localizer.localize("CLÃ", "CLAN"),
                        Localizer.localize(nick + " quer entrar no seu clã",
                                nick + " wants to join your clan"), orange);
                break;
            case 17:
                addNotice(Localizer.localize("CLÃ", "CLAN"),
                        Localizer.localize("Você entrou no clã " + textOf(n),
                                "You joined the clan " + textOf(n)), green);
                break;
            case 18:
                addNotice(Localizer.localize("CLÃ", "CLAN"),
                        Localizer.localize("Você foi expulso do clã " + textOf(n),
                                "You were kicked from the clan " + textOf(n)), red);
                break;
            case 19:
                addNotice(Localizer.localize("CLÃ", "CLAN"),
                        Localizer.localize("O clã " + textOf(n) + " foi desfeito",
                                "The clan " + textOf(n) + " was disbanded"), red);
                break;
            case 20:
                addNotice(Localizer.localize("CLÃ", "CLAN"),
                        Localizer.localize(nick + " entrou no clã",
                                nick + " joined the clan"), green);
                break;
            case 21:
                addNotice(Localizer.localize("CLÃ", "CLAN"),
                        Localizer.localize("Agora você é o líder do clã " + textOf(n),
                                "You are now the leader of " + textOf(n)), green);
                break;
            case 22:
                addNotice(Localizer.localize("CLÃ", "CLAN"),
                        Localizer.localize("Convite do clã enviado a " + nick,
                                "Clan invite sent to " + nick), green);
                break;
            case 23:
                // The message body is the notice's own text, with null shown as empty.
                addNotice(Localizer.localize("CLÃ", "CLAN"), textOf(n), red);
                break;
            case 24:
                addNotice(Localizer.localize("CLÃ", "CLAN"),
                        Localizer.localize(nick + " fez de você vice-líder do clã " + textOf(n)
                                        + ": agora você convida e aceita pedidos",
                                nick + " made you vice leader of " + textOf(n)
                                        + ": you can now invite and accept requests"),
                        green);
                break;
            case 25:
                addNotice(Localizer.localize("CLÃ", "CLAN"),
                        Localizer.localize("Você não é mais vice-líder do clã " + textOf(n),
                                "You are no longer vice leader of " + textOf(n)), red);
                break;
            default:
                // Reached by kind 8 and by any kind not listed above, all of which show the
                // friend-limit message.
                addNotice(amigos, Localizer.localize("Limite de 100 amigos atingido",
                        "Friend limit (100) reached"), red);
                break;
        }
    }

    /**
     * Appends with time 0. There is no cap on the queue and no check for duplicates, so identical
     * notices stack up as separate cards.
     */
    public void addNotice(String title, String text, Color color) {
        Notice n = new Notice();
        n.title = title;
        n.text = text;
        n.color = color;
        notices.add(n);
    }

    public void render(HudRenderer hud, float delta) {
        // Returning early skips the projection change and the batch begin/end entirely when
        // nothing is queued.
        if (notices.isEmpty())
            return;
        float W = HudRenderer.designWidthFor(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        // H scales the screen height by the same factor that turned the screen width into W.
        // Math.max keeps a zero-width window from dividing by zero. For example, a 2560x1440
        // window with W = 1280 gives H = 720.
        float H = Gdx.graphics.getHeight() * W / Math.max(1, Gdx.graphics.getWidth());
        SpriteBatch batch = hud.batch;
        projection.setToOrtho2D(0, 0, W, H);
        batch.setProjectionMatrix(projection);
        batch.begin();

        BitmapFont font = hud.getFont("Arial");
        BitmapFont fontBold = hud.getFont("ArialBold");
        SpriteAtlas menu = hud.getAsset("MenuUI");
        SpriteAtlas.SpriteAnimation icon = menu == null ? null : menu.findAnimation("F_ICON_FRIEND_SMALL");

        int shown = 0;
        float yTop = 100f;
        // shown counts the cards drawn this frame, so the loop stops after three even if more
        // notices are queued.
        for (int i = 0; i < notices.size && shown < 3; i++) {
            Notice n = notices.get(i);
            shown++;
            n.time += delta;
            if (n.time >= SHOW_TIME) {
                // Stepping i and shown back lets the next queued notice move into the freed slot
                // in the same frame, and that notice is aged by this frame's delta too.
                notices.removeIndex(i);
                i--;
                shown--;
                continue;
            }
            // Goes from 0 to 1 over the first 0.25 s. At time 0.125 it is 0.5.
            float slide = Math.min(1f, n.time / 0.25f); // desliza da direita
            // At time 4.25 the alpha is (4.5 - 4.25) / 0.5 = 0.5. Before 4.0 it stays at 1.
            float alpha = n.time > SHOW_TIME - 0.5f ? (SHOW_TIME - n.time) / 0.5f : 1f;
            // With slide 0 the card starts at x = W, fully off screen. With slide 0.5, pow2Out
            // gives 0.75, so the card is still 0.25 * 312 = 78 px right of its resting x, which is
            // W - 312.
            float x = W - MARGIN - CARD_WIDTH + (1 - Interpolation.pow2Out.apply(slide)) * (CARD_WIDTH + MARGIN);
            // Positions are measured down from the top. The batch's y points up, so each
            // rectangle's bottom is H - y - height.
            // card
            batch.setColor(0, 0, 0, 0.9f * alpha);
            // The dark background is drawn first, then a 4 px strip in the notice's color over its
            // left edge. Both fade with alpha.
            batch.draw(hud.whiteRegion, x, H - yTop - CARD_HEIGHT, CARD_WIDTH, CARD_HEIGHT);
            batch.setColor(n.color.r, n.color.g, n.color.b, alpha);
            batch.draw(hud.whiteRegion, x, H - yTop - CARD_HEIGHT, 4, CARD_HEIGHT);
            batch.setColor(1, 1, 1, alpha);
            // The icon is drawn only when the MenuUI atlas and its animation were found. Unlike
            // the rectangles, it receives the top-measured y along with H.
            if (icon != null)
                menu.draw(batch, icon, x + 14, yTop + 15, 25, 20, H);

            float tx = x + 50;
            font.setColor(n.color.r, n.color.g, n.color.b, alpha);
            font.draw(batch, n.title, tx, H - yTop - 5);
            // título com a fonte ARIAL e texto com a fonte BOLD
            float oldBoldScaleX = fontBold.getData().scaleX;
            layout.setText(fontBold, n.text);
            // texto maior que o card encolhe a fonte BOLD para caber
            float textMax = CARD_WIDTH - (tx - x) - 10;
            if (layout.width > textMax) {
                fontBold.getData().setScale(oldBoldScaleX * textMax / layout.width);
            }
            fontBold.setColor(1f, 1f, 1f, alpha);
            fontBold.draw(batch, n.text, tx, H - yTop - 24);
            // Restored right after drawing. Otherwise the next card would be measured and drawn at
            // the shrunken scale, and the shrinking would compound from card to card.
            fontBold.getData().setScale(oldBoldScaleX);
            yTop += STACK_STEP;
        }
        // The tints set in the loop carry each card's alpha, so the fonts and batch are reset to
        // opaque white before the batch is released.
        font.setColor(Color.WHITE);
        fontBold.setColor(Color.WHITE);
        batch.setColor(Color.WHITE);
        batch.end();
    }
}
