package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.ObjectMap;

import net.mgsx.gltf.loaders.glb.GLBLoader;
import net.mgsx.gltf.scene3d.scene.SceneAsset;

/**
 * Cache compartilhado de cenas GLB. Guarda dois mapas:
 * <ul>
 *   <li><b>assets</b> — cenas fora de {@code /Enviroment/}.</li>
 *   <li><b>envAssets</b> — cenas sob {@code /Enviroment/<nome>/}; são liberadas
 *       quando uma cena de outro ambiente é carregada.</li>
 * </ul>
 */
public abstract class SceneCache {

	/**
	 * The environment whose scenes are in envAssets, or null when there is none.
	 */
	private static String environment;
	private static final ObjectMap<String, SceneAsset> assets = new ObjectMap<>();
	private static final ObjectMap<String, SceneAsset> envAssets = new ObjectMap<>();

	/** Libera todas as cenas carregadas. */
	public static void disposeSceneAssets() {
		for (SceneAsset a : assets.values()) a.dispose();
		assets.clear();
		disposeEnvironmentAssets();
	}

	/**
	 * Only drops references; the scenes are not disposed.
	 */
	public static void clearAll() {
		assets.clear();
		envAssets.clear();
		environment = null;
	}

	public static SceneAsset loadScene(String file) {
		if (file == null) return null;
		String env = getEnvironmentName(file);
		ObjectMap<String, SceneAsset> bucket = env == null ? assets : envAssets;
		SceneAsset asset = bucket.get(file);
		if (asset != null) return asset;
		// Missing files are not cached, so each call checks the file again.
		if (!Gdx.files.internal(file).exists()) return null;
		// Only one environment is held at a time. Loading from another one disposes every scene of
		// the previous one. A cache hit never switches environments.
		if (env != null && !env.equals(environment)) {
			disposeEnvironmentAssets();
			environment = env;
		}
		SceneAsset loaded = new GLBLoader().load(Gdx.files.internal(file), Etc1Textures.isSupported());
		Etc1Textures.applyToScene(loaded, file);
		GoldReflectHelper.applyGoldReflect(loaded, file);
		bucket.put(file, loaded);
		return loaded;
	}

	public static boolean isLoaded(String file) {
		return file != null && (assets.containsKey(file) || envAssets.containsKey(file));
	}

	/** {@code .../Enviroment/Standard/Action1.glb} → "Standard"; null se não for environment. */
	static String getEnvironmentName(String file) {
		int i = file.indexOf("/Enviroment/");
		if (i < 0) return null;
		// 12 is the length of "/Enviroment/", and the spelling must match the paths. A path with
		// no slash after the name goes to assets.
		int s = i + 12;
		int e = file.indexOf('/', s);
		if (e < 0) return null;
		return file.substring(s, e);
	}

	public static void disposeEnvironmentAssets() {
		for (SceneAsset a : envAssets.values()) a.dispose();
		envAssets.clear();
		environment = null;
	}
}
