package unnamed;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.Attributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.shaders.BaseShader;
import com.badlogic.gdx.math.MathUtils;

import net.mgsx.gltf.scene3d.shaders.PBRShader;
import net.mgsx.gltf.scene3d.shaders.PBRShaderConfig;
import net.mgsx.gltf.scene3d.shaders.PBRShaderProvider;

/** Effects added to the regular PBR shader: a fresnel rim glow and a masked gold reflection. Both are driven through
 *  material attributes that switch the matching shader flags on. */
public abstract class RimLighting {
	/**
	 * Shared scratch value used only by applyRimColor, so calls must not overlap across threads.
	 */
	private static final Color scratchColor = new Color();

	public static final Color greenColor = new Color(0f, 1f, 0f, 1f);
	public static final Color redColor = new Color(1f, 0.08f, 0.05f, 1f);

	/** Material attribute carrying the rim color; presence of the attribute drives the shader flag, the alpha drives
	 *  the intensity. Use {@link #applyRimColor(ModelInstance, float, Color)} to update it. */
	public static class RimColorAttribute extends ColorAttribute {
		/**
		 * The static block adds this bit to ColorAttribute's Mask. Without it the ColorAttribute
		 * constructor rejects the type.
		 */
		public static final long rimColorType = register("rimColor");
		static { Mask |= rimColorType; }

		public RimColorAttribute (Color color) {
			super(rimColorType, color);
		}

		@Override
		public RimColorAttribute copy () {
			// Returns the subtype, so copied materials keep the rim type and the shader flag.
			return new RimColorAttribute(this.color);
		}
	}

	/** Adds or removes the rim color attribute on every material of the given instance. */
	public static void applyRimColor (ModelInstance instance, float strength, Color color) {
		if (instance == null) return;
		for (Material mat : instance.materials) {
			// A strength of zero or less removes the attribute, so the renderable goes back to a
			// variant without rimColorFlag.
			if (strength <= 0f) {
				if (mat.has(RimColorAttribute.rimColorType)) mat.remove(RimColorAttribute.rimColorType);
				continue;
			}
			RimColorAttribute attr = (RimColorAttribute)mat.get(RimColorAttribute.rimColorType);
			if (attr == null) {
				// Strength travels in alpha. The shader multiplies rgb by it, so 0.5 gives half
				// the glow.
				mat.set(new RimColorAttribute(scratchColor.set(color.r, color.g, color.b, strength)));
			} else {
				// Updates the existing attribute in place, so the material keeps the same
				// attribute set.
				attr.color.set(color.r, color.g, color.b, strength);
			}
		}
	}

	/** Derives a fragment shader source from the default PBR fragment shader that adds the rim glow and the gold
	 * reflection. Returns the default source unchanged if its main function can't be located. */
	public static String buildRimShaderSource () {
		String source = PBRShaderProvider.getDefaultFragmentShader();
		// The main body runs from here to the end of the line holding the first #endif after the
		// final-color marker.
		int mainStart = source.lastIndexOf("void main() {");
		int finalColorMarker = source.indexOf("// final frag color", mainStart);
		// A missing marker or #endif leaves -1, which the check below turns into an unchanged
		// source.
		int finalColorLineEnd = finalColorMarker < 0 ? -1 : source.indexOf("#endif", finalColorMarker);
		finalColorLineEnd = finalColorLineEnd < 0 ? -1 : source.indexOf('\n', finalColorLineEnd);
		if (mainStart < 0 || finalColorLineEnd < 0) return source;

		// The +1 includes the newline, so the appended rim block starts on its own line.
		String mainFunc = source.substring(mainStart, finalColorLineEnd + 1);
		// This runs after the final color is written, so the glow adds on top. It relies on n and
		// v being declared earlier in main. With n·v = 0.5 the rim weight is 0.25; at grazing
		// angles it reaches 1.
		mainFunc += "#ifdef rimColorFlag\n"
			+ "    float rimView = 1.0 - max(0.0, dot(n, v));\n"
			+ "    out_FragColor.rgb += rimView * rimView * u_rimColor.rgb * u_rimColor.a;\n"
			+ "#endif\n";

		// Golden reflection: tints the base colour by the reflected environment, weighted by the mask's blue channel.
		int baseColorInit = mainFunc.indexOf("vec4 baseColor = getBaseColor();");
		// If the base color line is absent, gold is silently skipped but its uniforms are still
		// declared.
		if (baseColorInit >= 0) {
			// The code is inserted right after baseColor is read, so all later lighting uses the
			// gold-tinted color.
			int insertAt = baseColorInit + "vec4 baseColor = getBaseColor();".length();
			// max(goldM, 0.0001) avoids dividing by zero when the reflection is (0, 0, -1). The
			// mask reads the blue channel of u_goldMask at the diffuse UVs. Without a diffuse
			// texture the whole surface is gold.
			String goldEffect = "\n#ifdef goldFlag\n"
				+ "    {\n"
				+ "    vec3 goldR = reflect(normalize(v_position - u_cameraPosition.xyz), getNormal());\n"
				// Sphere map projection of the reflection vector onto the mirror envmap.
				+ "    float goldM = 2.0 * sqrt(goldR.x * goldR.x + goldR.y * goldR.y + (goldR.z + 1.0) * (goldR.z + 1.0));\n"
				+ "    vec3 goldEnv = SRGBtoLINEAR(texture2D(u_goldEnv, goldR.xy / max(goldM, 0.0001) + 0.5)).rgb;\n"
				+ "#ifdef diffuseTextureFlag\n"
				+ "    float goldMask = texture2D(u_goldMask, v_diffuseUV).b;\n"
				+ "#else\n"
				+ "    float goldMask = 1.0;\n"
				+ "#endif\n"
				+ "    baseColor.rgb = mix(baseColor.rgb, baseColor.rgb * goldEnv, goldMask);\n"
				+ "    }\n"
				+ "#endif\n";
			mainFunc = mainFunc.substring(0, insertAt) + goldEffect + mainFunc.substring(insertAt);
		}

		// Uniforms are declared just before main, behind the same flags as the code that uses
		// them.
		return source.substring(0, mainStart)
			+ "#ifdef rimColorFlag\nuniform vec4 u_rimColor;\n#endif\n"
			+ "#ifdef goldFlag\nuniform sampler2D u_goldEnv;\nuniform sampler2D u_goldMask;\n#endif\n"
			+ mainFunc
			+ source.substring(finalColorLineEnd + 1);
	}

	public static class RimShaderProvider extends PBRShaderProvider {
		public RimShaderProvider (PBRShaderConfig config) {
			super(config);
		}

		@Override
		protected PBRShader createShader (Renderable renderable, PBRShaderConfig config, String prefix) {
			String shaderPrefix = prefix;
			// Flags follow the material, so adding or removing either attribute selects a
			// different shader variant.
			if (renderable.material.has(RimColorAttribute.rimColorType)) {
				shaderPrefix += "#define rimColorFlag\n";
			}
			if (renderable.material.has(GoldReflectHelper.GoldReflectAttribute.goldReflectType)) {
				shaderPrefix += "#define goldFlag\n";
			}
			return new RimShader(renderable, config, shaderPrefix);
		}
	}

	/** PBR shader that also feeds the rim color and gold reflection uniforms. */
	private static class RimShader extends PBRShader {
		RimShader (Renderable renderable, PBRShaderConfig config, String prefix) {
			super(renderable, config, prefix);

			register(new Uniform("u_rimColor"), new LocalSetter() {
				@Override
				public void set (BaseShader shader, int inputID, Renderable renderable, Attributes combinedAttributes) {
					RimColorAttribute attr = (RimColorAttribute)combinedAttributes.get(RimColorAttribute.rimColorType);
					if (attr == null) {
						// A zero vector makes the added rim term zero.
						shader.set(inputID, 0f, 0f, 0f, 0f); // no rim
					} else {
						final var color = attr.color;
						shader.set(inputID, color.r, color.g, color.b, color.a);
					}
				}
			});

			register(new Uniform("u_goldEnv"), new LocalSetter() {
				@Override
				public void set (BaseShader shader, int inputID, Renderable renderable, Attributes combinedAttributes) {
					GoldReflectHelper.GoldReflectAttribute attr = (GoldReflectHelper.GoldReflectAttribute)combinedAttributes
						.get(GoldReflectHelper.GoldReflectAttribute.goldReflectType);
					// The sampler is bound only when the material carries the gold attribute,
					// which is also when goldFlag declares it.
					if (attr != null)
						shader.set(inputID, shader.context.textureBinder.bind(attr.envmap));
				}
			});

			register(new Uniform("u_goldMask"), new LocalSetter() {
				@Override
				public void set (BaseShader shader, int inputID, Renderable renderable, Attributes combinedAttributes) {
					GoldReflectHelper.GoldReflectAttribute attr = (GoldReflectHelper.GoldReflectAttribute)combinedAttributes
						.get(GoldReflectHelper.GoldReflectAttribute.goldReflectType);
					if (attr != null)
						shader.set(inputID, shader.context.textureBinder.bind(attr.weaponTexture));
				}
			});
		}
	}

	/** Glow level that pulses while on and fades out shortly after being switched off. */
	public static class GlowPulse {
		/**
		 * time counts down in milliseconds from 200; phase is in degrees.
		 */
		private float time, phase;

		/** @return the current glow level in [0, 1]; 0 once the glow has faded out. */
		public float next (float deltaTime, boolean on) {
			var deltaMs = deltaTime * 1000f;

			// After switching off, the glow stays full until time drops below 66.67 ms. That is
			// about 133 ms, followed by a linear fade over the last ~67 ms.
			if (on) time = 200f;
			else time = Math.max(0f, time - deltaMs);
			// The phase advances 0.2 degrees per ms, so |sin| peaks every 0.9 s.
			phase += deltaMs * 0.2f;
			if (phase > 360f)
				phase = 0f;

			var glow = MathUtils.clamp(time / 66.666664f, 0f, 1f);
			// The output ranges between 0.5·glow and glow. For example, time 33.3 gives glow 0.5
			// and an output of 0.25 to 0.5.
			return ((0.5f * glow) + (0.5f * glow * Math.abs(MathUtils.sinDeg(phase))));
		}
	}

	/** Blinks between full and dim four times per second while on. */
	public static class Blinker {
		private float time;

		/** @return 1 or 0.15 while blinking; 0 while off. */
		public float update (float deltaTime, boolean blink) {
			if (!blink) {
				time = 0f;
				return 0f;
			}
			time += deltaTime;
			// For example, time 0.3 s gives 1.2 % 1 = 0.2, which returns full. Each 0.25 s cycle
			// is half full, half dim.
			var progress = (time * 4f) % 1f;
			return progress < 0.5f ? 1f : 0.15f;
		}
	}
}
