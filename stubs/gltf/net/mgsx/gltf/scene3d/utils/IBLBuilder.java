/* Stand-in for gdx-gltf (net.mgsx.gltf), which no registry reachable here serves: only what this project calls. */
package net.mgsx.gltf.scene3d.utils;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Cubemap;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.utils.Disposable;

import net.mgsx.gltf.scene3d.lights.DirectionalLightEx;

/** Builds plain environment cubemaps from a light's colour: sky above, ground below, the sides fading from one to the
 *  other through the horizon. */
public class IBLBuilder implements Disposable {
	private final Color sky, horizon, ground;

	private IBLBuilder (Color sky, Color horizon, Color ground) {
		this.sky = sky;
		this.horizon = horizon;
		this.ground = ground;
	}

	/** A sky tinted blue above the sun's colour at the horizon, over a dim ground. */
	public static IBLBuilder createOutdoor (DirectionalLightEx sun) {
		Color c = sun.color;
		return new IBLBuilder(new Color(c.r * 0.45f, c.g * 0.6f, c.b * 0.9f, 1f), scaled(c, 0.8f), scaled(c, 0.25f));
	}

	/** A room lit by the light's colour, brighter above than below. */
	public static IBLBuilder createIndoor (DirectionalLightEx light) {
		Color c = light.color;
		return new IBLBuilder(scaled(c, 0.6f), scaled(c, 0.45f), scaled(c, 0.3f));
	}

	private static Color scaled (Color color, float factor) {
		return new Color(color.r * factor, color.g * factor, color.b * factor, 1f);
	}

	/** The environment as seen, size pixels a side. */
	public Cubemap buildEnvMap (int size) {
		return build(size, 1f);
	}

	/** The light a surface gets from each direction: the same gradient, dimmer. */
	public Cubemap buildIrradianceMap (int size) {
		return build(size, 0.7f);
	}

	/** The environment as reflected, 2^(mipMapLevels - 1) pixels a side. */
	public Cubemap buildRadianceMap (int mipMapLevels) {
		return build(1 << Math.max(0, mipMapLevels - 1), 1f);
	}

	private Cubemap build (int size, float brightness) {
		Pixmap top = new Pixmap(size, size, Pixmap.Format.RGB888);
		Pixmap bottom = new Pixmap(size, size, Pixmap.Format.RGB888);
		Pixmap side = new Pixmap(size, size, Pixmap.Format.RGB888);
		Color row = new Color();
		top.setColor(scaled(sky, brightness));
		top.fill();
		bottom.setColor(scaled(ground, brightness));
		bottom.fill();
		// Row 0 of a side face looks up: sky to horizon in the upper half, horizon to ground in the lower one.
		for (int y = 0; y < size; y++) {
			float t = size > 1 ? y / (float)(size - 1) : 0.5f;
			if (t < 0.5f)
				row.set(sky).lerp(horizon, t * 2f);
			else
				row.set(horizon).lerp(ground, t * 2f - 1f);
			side.setColor(row.r * brightness, row.g * brightness, row.b * brightness, 1f);
			side.drawLine(0, y, size - 1, y);
		}
		Cubemap cubemap = new Cubemap(side, side, top, bottom, side, side);
		cubemap.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		top.dispose();
		bottom.dispose();
		side.dispose();
		return cubemap;
	}

	/** Holds no resources: each map is built and handed over whole. */
	@Override
	public void dispose () {
	}
}
