/* Stand-in for gdx-gltf (net.mgsx.gltf), which no registry reachable here serves: only what this project calls. */
package net.mgsx.gltf.loaders.glb;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.model.MeshPart;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodePart;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import net.mgsx.gltf.data.GLTF;
import net.mgsx.gltf.loaders.exceptions.GLTFIllegalException;
import net.mgsx.gltf.scene3d.attributes.PBRColorAttribute;
import net.mgsx.gltf.scene3d.attributes.PBRTextureAttribute;
import net.mgsx.gltf.scene3d.scene.SceneAsset;
import net.mgsx.gltf.scene3d.scene.SceneModel;

/** Loads a .glb (binary glTF) into a libGDX Model: the default scene's node tree with names and transforms, one mesh
 *  per primitive (positions, normals, first UVs, indices), and a material per glTF material with its base colour
 *  factor and, when the file embeds it, its base colour texture. Skins, animations and other textures are not read. */
public class GLBLoader {
	private JsonValue json;
	private ByteBuffer buffer;
	private int binOffset;
	private Model model;
	private Material[] materials;
	private Material defaultMaterial;
	private Texture[] textures;
	private MeshPart[][] meshes;

	/** @param withData also keep the file's materials, textures and images as {@link SceneAsset#data}. */
	public SceneAsset load (FileHandle file, boolean withData) {
		buffer = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN);
		if (buffer.limit() < 20 || buffer.getInt(0) != 0x46546C67) // "glTF"
			throw new GLTFIllegalException("not a .glb file: " + file.path());
		// Header (12 bytes), JSON chunk header (8) and text, then the BIN chunk header (8) and data.
		int jsonLength = buffer.getInt(12);
		json = new JsonReader().parse(new String(buffer.array(), 20, jsonLength, StandardCharsets.UTF_8));
		binOffset = 20 + jsonLength + 8;
		model = new Model();
		materials = new Material[count("materials")];
		textures = new Texture[count("images")];
		meshes = new MeshPart[count("meshes")][];

		JsonValue nodes = json.get("nodes");
		JsonValue scenes = json.get("scenes");
		JsonValue roots = scenes == null ? null : scenes.get(json.getInt("scene", 0)).get("nodes");
		if (roots != null) {
			for (JsonValue root : roots)
				model.nodes.add(node(root.asInt()));
		} else if (nodes != null) {
			// No scene: every node that is no other node's child is a root.
			boolean[] child = new boolean[nodes.size];
			for (JsonValue node : nodes)
				if (node.has("children")) for (JsonValue c : node.get("children"))
					child[c.asInt()] = true;
			for (int i = 0; i < nodes.size; i++)
				if (!child[i]) model.nodes.add(node(i));
		}
		model.calculateTransforms();

		SceneAsset asset = new SceneAsset();
		asset.scene = new SceneModel();
		asset.scene.model = model;
		if (withData) {
			Json reader = new Json();
			reader.setIgnoreUnknownFields(true);
			asset.data = reader.readValue(GLTF.class, json);
		}
		return asset;
	}

	private int count (String name) {
		return json.has(name) ? json.get(name).size : 0;
	}

	private Node node (int index) {
		JsonValue data = json.get("nodes").get(index);
		Node node = new Node();
		node.id = data.getString("name", "node" + index);
		if (data.has("matrix")) {
			Matrix4 matrix = new Matrix4(data.get("matrix").asFloatArray());
			matrix.getTranslation(node.translation);
			matrix.getRotation(node.rotation, true);
			matrix.getScale(node.scale);
		} else {
			if (data.has("translation")) node.translation.set(data.get("translation").asFloatArray());
			if (data.has("scale")) node.scale.set(data.get("scale").asFloatArray());
			if (data.has("rotation")) {
				float[] q = data.get("rotation").asFloatArray(); // x, y, z, w
				node.rotation.set(q[0], q[1], q[2], q[3]);
			}
		}
		if (data.has("mesh")) {
			int mesh = data.getInt("mesh");
			JsonValue primitives = json.get("meshes").get(mesh).get("primitives");
			// A mesh used by several nodes is built once, and its parts shared.
			if (meshes[mesh] == null) {
				meshes[mesh] = new MeshPart[primitives.size];
				String name = json.get("meshes").get(mesh).getString("name", "mesh" + mesh);
				for (int p = 0; p < primitives.size; p++)
					meshes[mesh][p] = meshPart(primitives.get(p), name + "-" + p);
			}
			for (int p = 0; p < primitives.size; p++)
				node.parts.add(new NodePart(meshes[mesh][p], material(primitives.get(p).getInt("material", -1))));
		}
		if (data.has("children")) for (JsonValue child : data.get("children"))
			node.addChild(node(child.asInt()));
		return node;
	}

	private MeshPart meshPart (JsonValue primitive, String id) {
		JsonValue attributes = primitive.get("attributes");
		int mode = primitive.getInt("mode", GL20.GL_TRIANGLES); // glTF modes are the GL primitive types
		float[] positions = floats(attributes.getInt("POSITION"), 3);
		int[] indices = primitive.has("indices") ? indices(primitive.getInt("indices")) : null;
		float[] normals = attributes.has("NORMAL") ? floats(attributes.getInt("NORMAL"), 3)
			: mode == GL20.GL_TRIANGLES ? faceNormals(positions, indices) : null;
		float[] uvs = attributes.has("TEXCOORD_0") ? floats(attributes.getInt("TEXCOORD_0"), 2) : null;

		Array<VertexAttribute> layout = new Array<>(VertexAttribute.class);
		layout.add(VertexAttribute.Position());
		if (normals != null) layout.add(VertexAttribute.Normal());
		if (uvs != null) layout.add(VertexAttribute.TexCoords(0));
		// libGDX indexes with unsigned shorts: a bigger primitive is drawn unindexed, one vertex per index.
		int[] order = null;
		if (indices != null && positions.length / 3 > 65536) {
			order = indices;
			indices = null;
		}
		int vertexCount = order != null ? order.length : positions.length / 3;
		int stride = 3 + (normals != null ? 3 : 0) + (uvs != null ? 2 : 0);
		float[] vertices = new float[vertexCount * stride];
		for (int v = 0, at = 0; v < vertexCount; v++) {
			int k = order != null ? order[v] : v;
			for (int c = 0; c < 3; c++)
				vertices[at++] = positions[k * 3 + c];
			if (normals != null) for (int c = 0; c < 3; c++)
				vertices[at++] = normals[k * 3 + c];
			if (uvs != null) for (int c = 0; c < 2; c++)
				vertices[at++] = uvs[k * 2 + c];
		}

		Mesh mesh = new Mesh(true, vertexCount, indices != null ? indices.length : 0, layout.toArray());
		mesh.setVertices(vertices);
		if (indices != null) {
			short[] shorts = new short[indices.length];
			for (int i = 0; i < indices.length; i++)
				shorts[i] = (short)indices[i];
			mesh.setIndices(shorts);
		}
		model.meshes.add(mesh);
		model.manageDisposable(mesh);
		MeshPart part = new MeshPart(id, mesh, 0, indices != null ? indices.length : vertexCount, mode);
		model.meshParts.add(part);
		return part;
	}

	/** Vertex normals of a triangle list without its own: the sum of the faces around each vertex. */
	private static float[] faceNormals (float[] positions, int[] indices) {
		float[] normals = new float[positions.length];
		int corners = indices != null ? indices.length : positions.length / 3;
		Vector3 edge1 = new Vector3(), edge2 = new Vector3();
		for (int t = 0; t + 2 < corners; t += 3) {
			int a = indices != null ? indices[t] : t, b = indices != null ? indices[t + 1] : t + 1;
			int c = indices != null ? indices[t + 2] : t + 2;
			edge1.set(positions[b * 3] - positions[a * 3], positions[b * 3 + 1] - positions[a * 3 + 1],
				positions[b * 3 + 2] - positions[a * 3 + 2]);
			edge2.set(positions[c * 3] - positions[a * 3], positions[c * 3 + 1] - positions[a * 3 + 1],
				positions[c * 3 + 2] - positions[a * 3 + 2]);
			edge1.crs(edge2);
			for (int corner : new int[] {a, b, c}) {
				normals[corner * 3] += edge1.x;
				normals[corner * 3 + 1] += edge1.y;
				normals[corner * 3 + 2] += edge1.z;
			}
		}
		return normals;
	}

	/** Offset of an accessor's first element in the buffer, and the step between elements. */
	private int[] place (JsonValue accessor, int elementSize) {
		JsonValue view = json.get("bufferViews").get(accessor.getInt("bufferView"));
		return new int[] {binOffset + view.getInt("byteOffset", 0) + accessor.getInt("byteOffset", 0),
			view.getInt("byteStride", elementSize)};
	}

	/** A float accessor, or an unsigned byte/short one read as normalized. */
	private float[] floats (int accessorIndex, int components) {
		JsonValue accessor = json.get("accessors").get(accessorIndex);
		int type = accessor.getInt("componentType");
		int size = type == 5126 ? 4 : type == 5123 ? 2 : 1; // FLOAT, UNSIGNED_SHORT, UNSIGNED_BYTE
		float[] out = new float[accessor.getInt("count") * components];
		if (!accessor.has("bufferView")) return out; // all zeros
		int[] place = place(accessor, size * components);
		for (int i = 0; i < out.length; i++) {
			int at = place[0] + (i / components) * place[1] + (i % components) * size;
			out[i] = size == 4 ? buffer.getFloat(at) : size == 2 ? (buffer.getShort(at) & 0xFFFF) / 65535f
				: (buffer.get(at) & 0xFF) / 255f;
		}
		return out;
	}

	private int[] indices (int accessorIndex) {
		JsonValue accessor = json.get("accessors").get(accessorIndex);
		int type = accessor.getInt("componentType");
		int size = type == 5125 ? 4 : type == 5123 ? 2 : 1; // UNSIGNED_INT, UNSIGNED_SHORT, UNSIGNED_BYTE
		int[] out = new int[accessor.getInt("count")];
		int[] place = place(accessor, size);
		for (int i = 0; i < out.length; i++) {
			int at = place[0] + i * place[1];
			out[i] = size == 4 ? buffer.getInt(at) : size == 2 ? buffer.getShort(at) & 0xFFFF : buffer.get(at) & 0xFF;
		}
		return out;
	}

	/** The material of a glTF index, made once; -1 gives a plain white one. Its id is the glTF material's name. */
	private Material material (int index) {
		if (index < 0) {
			if (defaultMaterial == null) {
				defaultMaterial = new Material("default", PBRColorAttribute.createBaseColorFactor(Color.WHITE));
				model.materials.add(defaultMaterial);
			}
			return defaultMaterial;
		}
		if (materials[index] != null) return materials[index];
		JsonValue data = json.get("materials").get(index);
		Material material = new Material(data.getString("name", "material" + index));
		JsonValue pbr = data.get("pbrMetallicRoughness");
		Color color = new Color(Color.WHITE);
		if (pbr != null && pbr.has("baseColorFactor")) {
			float[] factor = pbr.get("baseColorFactor").asFloatArray();
			color.set(factor[0], factor[1], factor[2], factor[3]);
		}
		material.set(PBRColorAttribute.createBaseColorFactor(color));
		JsonValue info = pbr == null ? null : pbr.get("baseColorTexture");
		Texture texture = info == null ? null : texture(info.getInt("index"));
		if (texture != null) material.set(new PBRTextureAttribute(PBRTextureAttribute.BaseColorTexture, texture));
		model.materials.add(material);
		materials[index] = material;
		return material;
	}

	/** The texture of a glTF texture index, one per image; null unless the image is embedded in the file. */
	private Texture texture (int textureIndex) {
		JsonValue source = json.get("textures").get(textureIndex);
		if (!source.has("source")) return null;
		int image = source.getInt("source");
		if (textures[image] == null) {
			JsonValue data = json.get("images").get(image);
			if (!data.has("bufferView")) return null;
			JsonValue view = json.get("bufferViews").get(data.getInt("bufferView"));
			Pixmap pixmap = new Pixmap(buffer.array(), binOffset + view.getInt("byteOffset", 0), view.getInt("byteLength"));
			Texture texture = new Texture(pixmap);
			pixmap.dispose();
			texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
			texture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
			model.manageDisposable(texture);
			textures[image] = texture;
		}
		return textures[image];
	}
}
