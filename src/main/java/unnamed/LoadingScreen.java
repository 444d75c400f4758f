/*
 * Shows a 2.6-second logo intro, then a flash image with a progress bar while update runs one
 * queued loading task per frame. The constructor fills the queue with closures for screens, fonts,
 * game data and cached scenes, and records its size for the bar. On mobile it also appends a
 * sound-bank step that puts itself back at the front until preloadStep returns true. Once the
 * queue is empty and 1.6 s have passed since the intro ended, it switches to HomeScreen and
 * disposes its textures.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;

/**
 * Tela de abertura: mostra a marca com fade e, em seguida, a flashscreen com a barra
 * de progresso enquanto as tarefas de carregamento rodam, uma por frame.
 */
public class LoadingScreen extends UiScreen {
    /**
     * Grows from the first update; reaching 2.6 ends the intro, and a touch jumps it straight to
     * 2.6.
     */
    private float introTime;
    private boolean introDone;
    /**
     * Counts only after the intro and drives the task delay, the flash fade and zoom, input
     * capture and the exit.
     */
    private float elapsed;

    private final Array<Runnable> tasks = new Array<>();
    private final Texture logoTexture;
    private final Texture flashTexture;
    private final TextureRegion flashRegion;
    private long startNanos;
    /**
     * Fixed denominator for the bar, taken after the queue is built.
     */
    private final int totalTasks;
    private final Widget barBg;
    private final Widget bar;
    private final Widget loadingText;
    private boolean loadTimeLogged;

    public LoadingScreen(MainGame game) {
        super(game);
        this.logoTexture = new Texture(Gdx.files.internal("gwm/2D/Sprite/SkylichtLogoH.png"), true);
        this.logoTexture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
        this.flashTexture = new Texture(Gdx.files.internal("gwm/2D/Screen/Flashscreen_1_16_9_H.png"), true);
        this.flashTexture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
        this.flashRegion = new TextureRegion(flashTexture, 0, 0, 1920, 1080);
        barBg = new Widget(UiScreen.newNodeWith("barBg", "type", "Rect", "width", "-1", "height", "4", "alignY", "Bottom", "color", "000000", "opacity", "70"));
        bar = new Widget(UiScreen.newNodeWith("bar", "type", "Rect", "width", "-1", "height", "4", "alignY", "Bottom", "color", "ff9000"));
        root.addChild(barBg);
        root.addChild(bar);
        loadingText = addNode("LoadingUI/LoadingText");
        loadingText.setTextOf("Text", "TXT_WAITPROCESSING");
        barBg.visible = false;
        bar.visible = false;
        loadingText.visible = false;

        // Each lambda captures its own loop variable, so each task loads a different name.
        for (String path : new String[]{"MenuUI", "Dialog", "Map", "Weapon01", "Weapon02", "GameUI"}) {
            tasks.add(() -> loadScreen(path));
        }
        for (String font : new String[]{"Arial", "ArialBold", "Roboto", "RobotoGlow", "Myriad", "ArialGlow"}) {
            tasks.add(() -> loadFont(font));
        }
        tasks.add(Weapon::loadWeapons);
        tasks.add(PlayerCharacter::loadCharacters);
        tasks.add(LevelInfo::loadLevels);
        // The character id is read when the task runs, not when it is queued.
        tasks.add(() -> WeaponScene.assetFor(PlayerCharacter.findById(PlayerProfile.character)));
        for (String mini : Preloader.collectAssets()) {
            tasks.add(() -> SceneCache.loadScene(mini));
        }
        // Em mobile, a tarefa se reinsere no início da fila até a verificação passar.
        if (MainGame.isMobile()) {
            tasks.add(() -> retryWhenMemoryFree());
        }
        this.startNanos = System.nanoTime();
        this.totalTasks = tasks.size;
    }

    private void loadScreen(String path) {
        view.getAsset(path);
    }

    private void loadFont(String name) {
        view.getFont(name);
    }

    /**
     * The task has already been removed from the queue when it runs, so putting it back at index 0
     * keeps the size unchanged and the bar still until preloadStep succeeds.
     */
    private void retryWhenMemoryFree() {
        if (!game.getPreloadSoundBank().preloadStep(50_000_000L)) {
            tasks.insert(0, () -> retryWhenMemoryFree());
        }
    }

    @Override
    protected void onPreDraw(float delta) {
        view.batch.setProjectionMatrix(view.camera.combined);
        view.batch.begin();
        if (!introDone) {
            // Intro: só a marca, com fade-in/fade-out centralizado.
            float a = introTime < 0.6f ? introTime / 0.6f
                    : introTime > 2.6f - 0.6f ? (2.6f - introTime) / 0.6f : 1f;
            view.batch.setColor(1f, 1f, 1f,
                    com.badlogic.gdx.math.Interpolation.smooth.apply(com.badlogic.gdx.math.MathUtils.clamp(a, 0f, 1f)));
            float side = view.designHeight * 0.9f;
            view.batch.draw(logoTexture, (view.designWidth - side) / 2f,
                    (view.designHeight - side) / 2f, side, side);
        } else {
            // Flashscreen com fade-in e leve aumento de escala, preservando o aspecto 16:9.
            float a = com.badlogic.gdx.math.MathUtils.clamp(elapsed / 0.5f, 0f, 1f);
            float scale = 1f + elapsed * 0.010f;
            // Takes the larger of the design width and the 16:9 width for the design height, so
            // the image covers the view; for 1280x1024 that gives max(1280, 1820.4) = 1820.4 by
            // 1024, then grows 1% per second.
            float w = Math.max(view.designWidth, view.designHeight * 16f / 9f) * scale;
            float h = w * 9f / 16f;
            view.batch.setColor(1f, 1f, 1f, a);
            view.batch.draw(flashRegion, (view.designWidth - w) / 2f, (view.designHeight - h) / 2f, w, h);
        }
        // Resets the tint so later batch drawing is opaque.
        view.batch.setColor(1f, 1f, 1f, 1f);
        view.batch.end();
    }

    @Override
    protected boolean shouldCapture() {
        return introDone && elapsed > 1.2f;
    }

    @Override
    protected boolean onTouchDownFallback(float x, float y) {
        if (!introDone) {
            introTime = 2.6f;
        }
        return true;
    }

    @Override
    public void dispose() {
        logoTexture.dispose();
        flashTexture.dispose();
    }

    @Override
    protected void update(float delta) {
        introTime += delta;
        if (!introDone) {
            if (introTime < 2.6f) return;
            introDone = true;
            // The widgets are revealed on the single frame the intro ends, and that frame runs no
            // task.
            for (Widget w : new Widget[]{barBg, bar, loadingText}) w.visible = true;
            loadingText.show();
            return;
        }
        elapsed += delta;
        // Executa uma tarefa por frame depois de 0,4 s.
        if (elapsed > 0.4f && tasks.notEmpty()) {
            // The task is removed before it runs, so a task that re-inserts itself does not remove
            // its own copy.
            tasks.removeIndex(0).run();
        }
        // For example, with 20 tasks and 5 left, the bar is drawn at 0.75 of its width.
        bar.widthScale = 1f - (float) tasks.size / totalTasks;
        if (tasks.isEmpty() && !loadTimeLogged) {
            loadTimeLogged = true;
            Gdx.app.log("CARREGAMENTO", "abertura: " + totalTasks + " etapas em " + ((System.nanoTime() - startNanos) / 1_000_000L) + " ms");
        }
        if (tasks.isEmpty() && elapsed > 1.6f) {
            game.setScreen(new HomeScreen(game));
            dispose();
        }
    }

    @Override
    public void show() {
        super.show();
        game.playMusic();
    }
}
