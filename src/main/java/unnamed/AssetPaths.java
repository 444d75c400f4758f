package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

/**
 * Traduz os caminhos de asset do jogo (pasta "Data/") para o "internal"
 * do projeto LibGDX, em gwm/.
 */
public abstract class AssetPaths {
	/**
	 * The presence of this one level file serves as the check that assets are imported.
	 */
	public static boolean levelExists () {
		return Gdx.files.internal("gwm/Level/Map01.lv").exists();
	}

	public static FileHandle getHandle (String path) {
		return Gdx.files.internal(toAssetPath(path));
	}

	/** "Data/Models/x.dae" -> "gwm/Models/x.glb", "Data/Textures/y.tga" -> "gwm/Textures/y.png" */
	public static String toAssetPath (String path) {
		String p = path.replace('\\', '/');
		if (p.startsWith("Data/")) p = p.substring(5);
		// dot > 0 keeps a name starting with a dot unchanged. Only "Data/" with that exact case is
		// stripped. Extensions other than dae, tga and pvr are kept.
		int dot = p.lastIndexOf('.');
		if (dot > 0) {
			String ext = p.substring(dot + 1).toLowerCase();
			if (ext.equals("dae")) p = p.substring(0, dot) + ".glb";
			else if (ext.equals("tga") || ext.equals("pvr")) p = p.substring(0, dot) + ".png";
		}
		return "gwm/" + p;
	}
}
