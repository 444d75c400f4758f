/* Stand-in for gdx-gltf (net.mgsx.gltf), which no registry reachable here serves: only what this project calls. */
package net.mgsx.gltf.scene3d.shaders;

import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;
import com.badlogic.gdx.graphics.g3d.shaders.DepthShader;
import com.badlogic.gdx.graphics.g3d.utils.DefaultShaderProvider;
import com.badlogic.gdx.graphics.g3d.utils.DepthShaderProvider;

import net.mgsx.gltf.scene3d.attributes.PBRCubemapAttribute;

/** Makes a PBRShader for each kind of renderable, from libGDX's shader prefix plus the flags of its own sources. */
public class PBRShaderProvider extends DefaultShaderProvider {
	private static final String VERTEX = "attribute vec3 a_position;\n"
		+ "uniform mat4 u_projViewTrans;\n"
		+ "uniform mat4 u_worldTrans;\n"
		+ "varying vec3 v_position;\n"
		+ "#ifdef normalFlag\n"
		+ "attribute vec3 a_normal;\n"
		+ "uniform mat3 u_normalMatrix;\n"
		+ "varying vec3 v_normal;\n"
		+ "#endif\n"
		+ "#ifdef diffuseTextureFlag\n"
		+ "attribute vec2 a_texCoord0;\n"
		+ "uniform vec4 u_diffuseUVTransform;\n"
		+ "varying vec2 v_diffuseUV;\n"
		+ "#endif\n"
		+ "void main() {\n"
		+ "	vec4 position = u_worldTrans * vec4(a_position, 1.0);\n"
		+ "	v_position = position.xyz;\n"
		+ "#ifdef normalFlag\n"
		+ "	v_normal = normalize(u_normalMatrix * a_normal);\n"
		+ "#endif\n"
		+ "#ifdef diffuseTextureFlag\n"
		+ "	v_diffuseUV = u_diffuseUVTransform.xy + a_texCoord0 * u_diffuseUVTransform.zw;\n"
		+ "#endif\n"
		+ "	gl_Position = u_projViewTrans * position;\n"
		+ "}\n";

	/**
	 * Unlike gdx-gltf's fragment shader, which uses a metallic-roughness BRDF with specular and
	 * image-based reflection, this source lights only with ambient or diffuse-cubemap light plus
	 * Lambert diffuse from directional lights, and ignores point lights, spot lights, fog and
	 * shadows.
	 */
	private static final String FRAGMENT = "#ifdef GL_ES\n"
		+ "precision mediump float;\n"
		+ "#endif\n"
		+ "#define out_FragColor gl_FragColor\n"
		+ "varying vec3 v_position;\n"
		+ "#ifdef normalFlag\n"
		+ "varying vec3 v_normal;\n"
		+ "#endif\n"
		+ "#ifdef diffuseTextureFlag\n"
		+ "varying vec2 v_diffuseUV;\n"
		+ "uniform sampler2D u_diffuseTexture;\n"
		+ "#endif\n"
		+ "#ifdef diffuseColorFlag\n"
		+ "uniform vec4 u_diffuseColor;\n"
		+ "#endif\n"
		+ "#ifdef blendedFlag\n"
		+ "uniform float u_opacity;\n"
		+ "#endif\n"
		+ "#ifdef alphaTestFlag\n"
		+ "uniform float u_alphaTest;\n"
		+ "#endif\n"
		+ "uniform vec4 u_cameraPosition;\n"
		+ "#ifdef lightingFlag\n"
		+ "#if numDirectionalLights > 0\n"
		+ "struct DirectionalLight {\n"
		+ "	vec3 color;\n"
		+ "	vec3 direction;\n"
		+ "};\n"
		+ "uniform DirectionalLight u_dirLights[numDirectionalLights];\n"
		+ "#endif\n"
		+ "#ifdef diffuseEnvFlag\n"
		+ "uniform samplerCube u_diffuseEnv;\n"
		+ "uniform vec3 u_ambientLight;\n"
		+ "#else\n"
		+ "uniform vec3 u_ambientCubemap[6];\n"
		+ "#endif\n"
		+ "#endif\n"
		+ "vec4 SRGBtoLINEAR(vec4 color) {\n"
		+ "#ifdef fastSRGBFlag\n"
		+ "	return vec4(color.rgb * color.rgb, color.a);\n"
		+ "#else\n"
		+ "	return vec4(pow(color.rgb, vec3(2.2)), color.a);\n"
		+ "#endif\n"
		+ "}\n"
		+ "vec3 LINEARtoSRGB(vec3 color) {\n"
		+ "#ifdef fastSRGBFlag\n"
		+ "	return sqrt(color);\n"
		+ "#else\n"
		+ "	return pow(color, vec3(1.0 / 2.2));\n"
		+ "#endif\n"
		+ "}\n"
		+ "vec4 getBaseColor() {\n"
		+ "	vec4 color = vec4(1.0);\n"
		+ "#ifdef diffuseTextureFlag\n"
		+ "	color = SRGBtoLINEAR(texture2D(u_diffuseTexture, v_diffuseUV));\n"
		+ "#endif\n"
		+ "#ifdef diffuseColorFlag\n"
		+ "	color *= u_diffuseColor;\n"
		+ "#endif\n"
		+ "	return color;\n"
		+ "}\n"
		+ "vec3 getNormal() {\n"
		+ "#ifdef normalFlag\n"
		+ "	return normalize(v_normal);\n"
		+ "#else\n"
		+ "	return normalize(u_cameraPosition.xyz - v_position);\n"
		+ "#endif\n"
		+ "}\n"
		+ "vec3 getAmbient(vec3 n) {\n"
		+ "#ifdef lightingFlag\n"
		+ "#ifdef diffuseEnvFlag\n"
		+ "	return SRGBtoLINEAR(textureCube(u_diffuseEnv, n)).rgb * u_ambientLight;\n"
		+ "#else\n"
		+ "	vec3 s = n * n;\n"
		+ "	return s.x * (n.x > 0.0 ? u_ambientCubemap[0] : u_ambientCubemap[1])\n"
		+ "		+ s.y * (n.y > 0.0 ? u_ambientCubemap[2] : u_ambientCubemap[3])\n"
		+ "		+ s.z * (n.z > 0.0 ? u_ambientCubemap[4] : u_ambientCubemap[5]);\n"
		+ "#endif\n"
		+ "#else\n"
		+ "	return vec3(1.0);\n"
		+ "#endif\n"
		+ "}\n"
		+ "void main() {\n"
		+ "	vec4 baseColor = getBaseColor();\n"
		+ "#ifdef alphaTestFlag\n"
		+ "	if (baseColor.a < u_alphaTest) discard;\n"
		+ "#endif\n"
		+ "	vec3 n = getNormal();\n"
		+ "	vec3 v = normalize(u_cameraPosition.xyz - v_position);\n"
		+ "	vec3 color = baseColor.rgb * getAmbient(n);\n"
		+ "#ifdef lightingFlag\n"
		+ "#if numDirectionalLights > 0\n"
		// Lambert: albedo / pi times the light's irradiance.
		+ "	for (int i = 0; i < numDirectionalLights; i++)\n"
		+ "		color += baseColor.rgb * u_dirLights[i].color * max(0.0, dot(n, -u_dirLights[i].direction)) * 0.31830989;\n"
		+ "#endif\n"
		+ "#endif\n"
		+ "	// final frag color\n"
		+ "#ifdef blendedFlag\n"
		+ "	out_FragColor = vec4(LINEARtoSRGB(color), baseColor.a * u_opacity);\n"
		+ "#else\n"
		+ "	out_FragColor = vec4(LINEARtoSRGB(color), 1.0);\n"
		+ "#endif\n"
		+ "}\n";

	public PBRShaderProvider (PBRShaderConfig config) {
		super(config);
	}

	public static PBRShaderConfig createDefaultConfig () {
		// gdx-gltf's version also stores the default vertex and fragment sources in the config,
		// while this one leaves them null, so PBRShader's constructor falls back to them.
		return new PBRShaderConfig();
	}

	public static DepthShaderProvider createDefaultDepth (int maxBones) {
		// gdx-gltf returns its own PBR depth shader provider here, while this stub returns
		// libGDX's plain DepthShaderProvider and sets only the bone count.
		DepthShader.Config config = new DepthShader.Config();
		config.numBones = maxBones;
		return new DepthShaderProvider(config);
	}

	static String getDefaultVertexShader () {
		return VERTEX;
	}

	/** The fragment source PBRShader uses when its config names none, for callers that derive their own from it. */
	public static String getDefaultFragmentShader () {
		return FRAGMENT;
	}

	@Override
	protected Shader createShader (Renderable renderable) {
		PBRShaderConfig pbrConfig = (PBRShaderConfig)config;
		String prefix = DefaultShader.createPrefix(renderable, pbrConfig);
		if (pbrConfig.manualSRGB == PBRShaderConfig.SRGB.FAST) prefix += "#define fastSRGBFlag\n";
		if (renderable.environment != null && renderable.environment.has(PBRCubemapAttribute.DiffuseEnv))
			prefix += "#define diffuseEnvFlag\n";
		return createShader(renderable, pbrConfig, prefix);
	}

	protected PBRShader createShader (Renderable renderable, PBRShaderConfig config, String prefix) {
		return new PBRShader(renderable, config, prefix);
	}
}
