package unnamed;

import com.bravobex.game.net.Network;
import com.bravobex.game.net.Session;

/** Tela de carregamento da partida: mostra a imagem do mapa, o nome
  e o modo e depois abre a tela de jogo. */
public class MatchLoadingScreen extends UiScreen {
    private final Session session;
    private final Network.MatchStart matchStart;
    private final Widget background;
    private float elapsed;

    public MatchLoadingScreen(MainGame game, Session session,
        Network.MatchStart matchStart) {
        super(game);
        this.session = session;
        this.matchStart = matchStart;
        // The map must resolve to a level, because level is used below without a null check.
        LevelInfo level = LevelInfo.findLevel(matchStart.map);

        background = addNode("LoadingUI/Background");
        // fundo com a imagem do mapa
        SpriteAtlas mapAtlas = view.getAsset("Map");
        SpriteAtlas.SpriteAnimation mapImage = mapAtlas == null ? null
            : mapAtlas.findAnimation(level.frameName);
        // Without the atlas or the frame, BG keeps whatever image it already has.
        if (mapImage != null) {
            background.findChild("BG").imageRegion =
                mapImage.frames.first().region;
        }

        Widget mapName = addNode("LoadingUI/MapName");
        mapName.setTextOf("Name", Texts.resolve(level.displayName));
        mapName.setTextOf("Mode",
            Texts.resolve(LevelInfo.getModeName(matchStart.mode)));
        mapName.show();

        // esconde o minimap
        addNode("LoadingUI/Minimap").visible = false;

        addNode("LoadingUI/LoadingText").show();
    }

    @Override
    protected boolean shouldCapture() {
        // This only holds between 0.35 s and the switch to the game screen, which update makes
        // once elapsed passes 0.45 s.
        return "loading".equals(MainGame.startScreenName)
            && elapsed > 0.35f;
    }

    private int frames;

    @Override
    protected void update(float delta) {
        elapsed += delta;
        Widget bg = background.findChild("BG");
        // The fade-in reaches its 0.85 cap at one third of a second. For example, at 0.1 s the
        // opacity is 0.255.
        bg.opacity = Math.min(1f, elapsed * 3f) * 0.85f;
        // espera alguns frames e um tempo mínimo antes de abrir o jogo
        if (++frames > 3 && elapsed > 0.45f) {
            game.setScreen(new GameScreen(game, session, matchStart));
            dispose();
        }
    }

    @Override
    public void show() {
        super.show();
        // Current music stops before the match-start sound plays.
        game.stopMusic();
        game.soundManager.play("mus_mp_match_starts");
    }
}
