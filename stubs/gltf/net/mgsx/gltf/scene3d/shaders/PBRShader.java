/* Stand-in for gdx-gltf (net.mgsx.gltf), which no registry reachable here serves: only what this project calls. */
package net.mgsx.gltf.scene3d.shaders;

import com.badlogic.gdx.graphics.g3d.Attributes;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.CubemapAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.DirectionalLightsAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.graphics.g3d.shaders.BaseShader;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;

import net.mgsx.gltf.scene3d.attributes.PBRCubemapAttribute;
import net.mgsx.gltf.scene3d.lights.DirectionalLightEx;

/** libGDX's DefaultShader running PBRShaderProvider's sources: base colour lit by the directional lights (colour
 *  times intensity) and by the environment's diffuse cubemap scaled by its ambient light. */
public class PBRShader extends DefaultShader {
	/**
	 * This stub registers only the ambient-light and diffuse-environment uniforms on top of
	 * DefaultShader's, whereas the gdx-gltf PBRShader also binds metallic-roughness, normal,
	 * occlusion, emissive and specular-environment inputs.
	 */
	public PBRShader (Renderable renderable, PBRShaderConfig config, String prefix) {
		super(renderable, config, prefix,
			config.vertexShader != null ? config.vertexShader : PBRShaderProvider.getDefaultVertexShader(),
			config.fragmentShader != null ? config.fragmentShader : PBRShaderProvider.getDefaultFragmentShader());
		register(new Uniform("u_ambientLight"), new LocalSetter() {
			@Override
			public void set (BaseShader shader, int inputID, Renderable renderable, Attributes combinedAttributes) {
				ColorAttribute ambient = (ColorAttribute)combinedAttributes.get(ColorAttribute.AmbientLight);
				if (ambient == null)
					shader.set(inputID, 0f, 0f, 0f);
				else
					shader.set(inputID, ambient.color.r, ambient.color.g, ambient.color.b);
			}
		});
		register(new Uniform("u_diffuseEnv"), new LocalSetter() {
			@Override
			public void set (BaseShader shader, int inputID, Renderable renderable, Attributes combinedAttributes) {
				CubemapAttribute env = (CubemapAttribute)combinedAttributes.get(PBRCubemapAttribute.DiffuseEnv);
				shader.set(inputID, shader.context.textureBinder.bind(env.textureDescription));
			}
		});
	}

	@Override
	protected void bindLights (Renderable renderable, Attributes attributes) {
		super.bindLights(renderable, attributes);
		DirectionalLightsAttribute lights = attributes.get(DirectionalLightsAttribute.class, DirectionalLightsAttribute.Type);
		if (lights == null || dirLightsLoc < 0) return;
		int count = Math.min(lights.lights.size, config.numDirectionalLights);
		for (int i = 0; i < count; i++) {
			DirectionalLight light = lights.lights.get(i);
			float intensity = light instanceof DirectionalLightEx ? ((DirectionalLightEx)light).intensity : 1f;
			program.setUniformf(dirLightsLoc + i * dirLightsSize + dirLightsColorOffset, light.color.r * intensity,
				light.color.g * intensity, light.color.b * intensity);
			if (dirLightsSize <= 0) break;
		}
	}
}
