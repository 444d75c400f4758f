/*
 * Shows a fixed block of help text on a dark background, telling the user how to import the
 * missing game assets. The screen owns its SpriteBatch and BitmapFont and frees both in dispose.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.ScreenUtils;

/**
 * Tela que explica como importar os assets do jogo (assets/gwm/)
 * quando eles nao foram encontrados.
 */
public class MissingAssetsScreen extends ScreenAdapter {
	private final SpriteBatch batch = new SpriteBatch();
	private final BitmapFont font = new BitmapFont();

	@Override
	public void render (float delta) {
		ScreenUtils.clear(0.08f, 0.08f, 0.10f, 1f);
		// Reset each frame to the current window size, so text stays at one-pixel scale after a
		// resize.
		batch.getProjectionMatrix().setToOrtho2D(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		batch.begin();
		float y = Gdx.graphics.getHeight() - 40f;
		String[] lines = {
			"Assets do jogo nao encontrados (assets/gwm).",
			"",
			"Coloque o arquivo original em referencia/Gang+War+Mafia_1.2.3.xapk e rode:",
			"    gradlew importAssets",
			"",
			"Isso extrai o XAPK e converte texturas, sons e modelos (precisa de Python e Blender 4.x).",
			"Veja o README.md para detalhes.",
		};
		for (String line : lines) {
			font.draw(batch, line, 40f, y);
			// Lines run down from 40 pixels under the top edge, 24 pixels apart.
			y -= 24f;
		}
		batch.end();
	}

	@Override
	public void dispose () {
		batch.dispose();
		font.dispose();
	}
}
