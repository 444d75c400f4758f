/*
 * Keeps and draws short-lived bullet-hit visuals: spark, light and smoke particles, impact marks
 * on surfaces, and animated blood billboards, all through one immediate-mode renderer.
 * spawnHitEffect and spawnBloodDecal add entries and play a positional sound. render, called each
 * frame, ages and moves particles, returns expired ones to a pool, then draws impact marks, smoke,
 * sparks, lights and blood, in that order. The constructor reads two XML configs that fill the
 * blood groups and can replace the built-in impact profiles. Several scratch vectors are shared
 * between spawning and drawing, so calls must not interleave across threads.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer20;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.XmlReader;

import java.util.Iterator;

public class ImpactEffects implements Disposable {
   private final SoundBank soundManager;
   /**
    * Live particles; expired ones move to particlePool and spawnParticle reuses them before
    * allocating.
    */
   private final Array<Particle> particles = new Array<Particle>();
   private final Array<Particle> particlePool = new Array<Particle>();
   private final Texture sparkTexture;
   private final Texture lightTexture;
   private final Texture smokeTexture;
   private final Texture impactTexture;
   /**
    * Read once at construction: it caps impact marks at 60 instead of 200 and suppresses smoke.
    */
   private final boolean lowQuality;
   private final Vector3 origin = new Vector3();
   private final Array<SparkDecal> decals = new Array<SparkDecal>();
   private final ImmediateModeRenderer20 renderer;
   /**
    * One list per group in the order billboard, shoot, animation; the list index is the level
    * passed to spawnBloodDecal.
    */
   private final Array<Array<BloodConfig>> bloodConfigs;
   /**
    * Blood textures keyed by asset path, filled lazily by getBloodTexture and released in dispose.
    */
   private final ObjectMap<String, Texture> textureCache;
   private final Array<BloodDecal> bloodDecals;
   private final ImpactProfile[] impactProfiles;
   private final Vector3 scratch = new Vector3();
   private final Vector3 quadRight = new Vector3();
   private final Vector3 quadUp = new Vector3();
   /**
    * spawnParticle also uses cameraRight and cameraUp as scratch, which is why render recomputes
    * them just before drawing particles.
    */
   private final Vector3 cameraRight = new Vector3();
   private final Vector3 cameraUp = new Vector3();
   /**
    * Indexed by surface type 0 to 2, parallel to impactProfiles and the brick, steel, wood entries
    * of ImpactConfig.xml.
    */
   private static final String[] impactSounds = new String[]{"sfx_bullet_impact_concrete", "sfx_bullet_impact_metal", "sfx_bullet_impact_wood"};

   public ImpactEffects(SoundBank soundManager) {
      this.lowQuality = PlayerProfile.graphics == 0;
      // Room for 3072 vertices, 512 quads, per begin/end, with vertex colours and one
      // texture-coordinate set; addQuad drops quads that would not fit.
      this.renderer = new ImmediateModeRenderer20(3072, false, true, 1);
      this.bloodConfigs = new Array<Array<BloodConfig>>();
      this.textureCache = new ObjectMap<String, Texture>();
      this.bloodDecals = new Array<BloodDecal>();
      // Built-in profiles used when the config is absent or malformed; frame numbers are 1-based
      // and scale becomes size / 100, giving 0.04, 0.05 and 0.08.
      this.impactProfiles = new ImpactProfile[]{new ImpactProfile(new int[]{3}, 4.0F), new ImpactProfile(new int[]{2}, 5.0F), new ImpactProfile(new int[]{1, 4}, 8.0F)};
      this.soundManager = soundManager;
      this.sparkTexture = loadGwmTexture("Particles/Texture/Faisca2.png");
      this.lightTexture = loadGwmTexture("Particles/Texture/Faisca1.png");
      this.smokeTexture = loadGwmTexture("Particles/Texture/BaseSomkeAnime_A_TX_1024_5x5.png");
      this.impactTexture = loadGwmTexture("Textures/BulletImpact/BulletImpact.png");
      this.loadBloodConfig();
      this.loadImpactConfig();
   }

   private void addDecal(Vector3 position, Vector3 normal, ImpactProfile profile) {
      SparkDecal decal;
      // reuse the oldest decal once the limit is reached
      if (this.decals.size >= (this.lowQuality ? 60 : 200)) {
         // Marks are appended at the end, so index 0 is the oldest, and its object is recycled
         // rather than a new one allocated.
         decal = this.decals.removeIndex(0);
      } else {
         decal = new SparkDecal();
      }

      // Config frames are 1-based, so subtracting 1 gives a 2x2 atlas cell 0 to 3; a profile of
      // {1, 4} yields cell 0 or 3.
      decal.frame = profile.frames[MathUtils.random(profile.frames.length - 1)] - 1;
      decal.scale = profile.scale;
      // Lifts the mark 0.004 along the normal so it sits just in front of the surface it hit.
      decal.position.set(normal).scl(0.004F).add(position);
      // right and up form a basis in the surface plane; rotating both by one random angle about
      // the normal turns each mark differently.
      computePerpendicular(normal, decal.right);
      decal.up.set(normal).crs(decal.right);
      float angle = MathUtils.random(360.0F);
      decal.right.rotate(normal, angle);
      decal.up.rotate(normal, angle);
      this.decals.add(decal);
   }

   /**
    * Binds the texture to unit 0 and opens a triangle batch; the caller must end the renderer
    * after adding quads.
    */
   private void beginBatch(Camera camera, Texture texture) {
      texture.bind(0);
      this.renderer.begin(camera.combined, GL20.GL_TRIANGLES);
      this.renderer.getShader().setUniformi("u_sampler0", 0);
   }

   private Texture getBloodTexture(BloodConfig config) {
      Texture texture = this.textureCache.get(config.url);
      if (texture == null) {
         String url = config.url;
         texture = loadMipmapTexture(Gdx.files.internal(url));
         this.textureCache.put(url, texture);
      }

      return texture;
   }

   private void renderBloodDecals(Camera camera, float deltaTime) {
      // Walking backwards lets removeIndex drop expired entries without skipping the next one.
      for(int i = this.bloodDecals.size - 1; i >= 0; --i) {
         BloodDecal decal = this.bloodDecals.get(i);
         decal.age += deltaTime;
         if (decal.age >= decal.config.lifetime) {
            this.bloodDecals.removeIndex(i);
         } else {
            float t = decal.age / decal.config.lifetime;
            int totalFrames = decal.config.rows * decal.config.columns;
            // Frame follows normalised age; with 4x4 frames at t = 0.5, frame 8 gives u1 = 0 and
            // v1 = 0.5, and the min keeps t near 1 on the last frame, 15.
            int frameIndex = Math.min(totalFrames - 1, (int)((float)totalFrames * t));
            int columns = decal.config.columns;
            float frameWidth = 1.0F / (float)columns;
            float frameHeight = 1.0F / (float)decal.config.rows;
            float u1 = (float)(frameIndex % columns) * frameWidth;
            float v1 = (float)(frameIndex / columns) * frameHeight;
            // Halved because addQuad extends the right and up vectors both ways from the centre.
            float size = MathUtils.lerp(decal.config.minSize, decal.config.maxSize, t) / 2.0F;
            // Each blood entry gets its own batch because configs can use different textures.
            this.beginBatch(camera, this.getBloodTexture(decal.config));
            this.addQuad(decal.position, this.quadRight.set(this.cameraRight).scl(size), this.quadUp.set(this.cameraUp).scl(size), u1, v1, frameWidth + u1, frameHeight + v1, 1.0F);
            this.renderer.end();
         }
      }

   }

   /**
    * Draws only particles of one type, opening the batch at the first match so no empty batch is
    * started, and ending it only if it was opened.
    */
   private void renderParticles(Camera camera, ParticleType type, Texture texture) {
      boolean open = false;
      Iterator iterator = this.particles.iterator();

      while(true) {
         while(true) {
            Particle p;
            do {
               if (!iterator.hasNext()) {
                  if (open) {
                     this.renderer.end();
                  }

                  return;
               }

               p = (Particle)iterator.next();
            } while(p.type != type);

            if (!open) {
               this.beginBatch(camera, texture);
               open = true;
            }

            float t = p.age / p.lifetime;
            float size = MathUtils.lerp(p.startSize, p.endSize, t);
            float alpha;
            int frame;
            float width;
            float width2;
            float right;
            if (type == ParticleType.SMOKE) {
               // 5x5 animation atlas
               frame = Math.min(24, (int)(t * 25.0F));
               width = (float)(frame % 5) / 5.0F;
               // Each 5x5 cell is 0.2 wide; t = 0.5 gives frame 12, column 2 and row 2, so u and v
               // are both 0.4.
               width2 = (float)(frame / 5) / 5.0F;
               // Here alpha holds the half-extent, size * 0.4; the opacity passed is the fixed
               // 0.5.
               alpha = size * 0.4F;
               this.addQuad(p.position, this.quadRight.set(this.cameraRight).scl(alpha), this.quadUp.set(this.cameraUp).scl(alpha), width, width2, width + 0.2F, width2 + 0.2F, 0.5F);
            } else if (type == ParticleType.LIGHT) {
               // fade out over the last tenth of the lifetime
               if (t < 0.9F) {
                  alpha = 1.0F;
               } else {
                  alpha = (1.0F - t) / 0.1F;
               }

               right = size * 0.05F;
               this.addQuad(p.position, this.quadRight.set(this.cameraRight).scl(right), this.quadUp.set(this.cameraUp).scl(right), 0.0F, 0.0F, 1.0F, 1.0F, alpha);
            } else {
               // sparks are stretched along their velocity
               this.quadUp.set(p.velocity).nor();
               // A spark with no velocity has no direction to stretch along, so it is not drawn.
               if (!this.quadUp.isZero()) {
                  // right is perpendicular to both the travel direction and the view ray, so the
                  // streak faces the camera.
                  this.quadRight.set(this.quadUp).crs(this.scratch.set(p.position).sub(camera.position)).nor().scl(0.15F * size);
                  this.quadUp.scl(0.2F * size);
                  this.addQuad(p.position, this.quadRight, this.quadUp, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F);
               }
            }
         }
      }
   }

   /**
    * Takes a pooled particle when one exists and places it at a uniformly random point within
    * spawnRadius of position. When maxSpeed is positive, velocity points within coneAngle degrees
    * of direction at a random speed between minSpeed and maxSpeed; otherwise it stays zero.
    * direction should be unit length, since the result is not normalised again.
    */
   private void spawnParticle(ParticleType type, Vector3 position, float spawnRadius, Vector3 direction, float coneAngle, float minSpeed, float maxSpeed, float minLifetime, float maxLifetime, float startMin, float startMax, float endMin, float endMax) {
      Particle particle;
      if (this.particlePool.isEmpty()) {
         particle = new Particle();
      } else {
         particle = this.particlePool.pop();
      }

      particle.type = type;
      particle.age = 0.0F;
      particle.velocity.setZero();

      // random point inside the unit sphere
      do {
         // Rejection sampling: points outside the unit sphere are redrawn, so the accepted point
         // is uniform inside the ball.
         this.scratch.set(MathUtils.random(-1.0F, 1.0F), MathUtils.random(-1.0F, 1.0F), MathUtils.random(-1.0F, 1.0F));
      } while(this.scratch.len2() > 1.0F);

      particle.position.set(this.scratch).scl(spawnRadius).add(position);
      if (maxSpeed > 0.0F) {
         float cosA = MathUtils.cosDeg(MathUtils.random(coneAngle));
         float sinA = (float)Math.sqrt((double)(1.0F - cosA * cosA));
         computePerpendicular(direction, this.cameraRight);
         this.cameraUp.set(direction).crs(this.cameraRight);
         float azimuth = MathUtils.random(MathUtils.PI2);
         // Velocity is direction times cos plus a random perpendicular mix times sin, giving a
         // vector at the chosen cone angle and a uniform azimuth.
         particle.velocity.set(direction).scl(cosA).mulAdd(this.cameraRight, MathUtils.cos(azimuth) * sinA).mulAdd(this.cameraUp, sinA * MathUtils.sin(azimuth)).scl(MathUtils.random(minSpeed, maxSpeed));
      }

      particle.lifetime = MathUtils.random(minLifetime, maxLifetime);
      particle.startSize = MathUtils.random(startMin, startMax);
      particle.endSize = MathUtils.random(endMin, endMax);
      this.particles.add(particle);
   }

   private static Texture loadGwmTexture(String path) {
      return loadMipmapTexture(Gdx.files.internal("gwm/" + path));
   }

   private void loadBloodConfig() {
      XmlReader.Element root = new XmlReader().parse(Gdx.files.internal("gwm/Config/BloodTextureConfig.xml"));
      String[] groups = new String[]{"billboard", "shoot", "animation"};

      for(int i = 0; i < groups.length; ++i) {
         String groupName = groups[i];
         Array<BloodConfig> configs = new Array<BloodConfig>();
         XmlReader.Element groupNode = root.getChildByName(groupName);
         if (groupNode != null) {
            Iterator iterator = groupNode.getChildrenByName("blood").iterator();
            while(iterator.hasNext()) {
               XmlReader.Element node = (XmlReader.Element)iterator.next();
               BloodConfig config = new BloodConfig();
               config.url = AssetPaths.toAssetPath(node.getAttribute("url"));
               // At least 1 row and 1 column, so the frame count is never zero when blood frames
               // are computed.
               config.rows = Math.max(1, node.getIntAttribute("row", 1));
               config.columns = Math.max(1, node.getIntAttribute("column", 1));
               // Lifetime is given in milliseconds and sizes in hundredths: the defaults 200, 40
               // and 70 become 0.2 s, 0.4 and 0.7.
               config.lifetime = node.getFloatAttribute("lifetime", 200.0F) / 1000.0F;
               config.minSize = node.getFloatAttribute("minsize", 40.0F) / 100.0F;
               config.maxSize = node.getFloatAttribute("maxsize", 70.0F) / 100.0F;
               // entries whose texture is missing are skipped
               if (Gdx.files.internal(config.url).exists()) {
                  configs.add(config);
               }
            }
         }

         // Each group is added even when it is empty, keeping list indices aligned with the group
         // order.
         this.bloodConfigs.add(configs);
      }

   }

   private static Texture loadMipmapTexture(FileHandle handle) {
      Texture texture = TextureLoader.loadTextureAuto(handle, true);
      texture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
      return texture;
   }

   private void loadImpactConfig() {
      FileHandle file = Gdx.files.internal("gwm/Config/ImpactConfig.xml");
      // Without the file, the built-in profiles stay in place.
      if (file.exists()) {
         XmlReader.Element root = new XmlReader().parse(file);
         String[] names = new String[]{"brick", "steel", "wood"};

         for(int i = 0; i < names.length; ++i) {
            XmlReader.Element node = root.getChildByName(names[i]);
            XmlReader.Element impact = node == null ? null : node.getChildByName("impact");
            if (impact != null) {
               // "1,4" yields frames [1, 4], each clamped to 1..4; a missing attribute splits to
               // [""], whose parse throws and keeps the default.
               String[] parts = impact.getAttribute("numframe", "").split(",");
               int[] frames = new int[parts.length];

               try {
                  for(int j = 0; j < parts.length; ++j) {
                     frames[j] = MathUtils.clamp(Integer.parseInt(parts[j].trim()), 1, 4);
                  }

                  // Position i ties brick, steel and wood to the same slots in impactProfiles and
                  // impactSounds.
                  this.impactProfiles[i] = new ImpactProfile(frames, impact.getFloatAttribute("size", 4.0F));
               } catch (NumberFormatException e) {
                  // malformed frame list: keep the default profile
               }
            }
         }
      }

   }

   private static void computePerpendicular(Vector3 normal, Vector3 out) {
      // Uses world Y unless the normal is nearly vertical, where the cross product would be close
      // to zero, and then uses X instead.
      out.set(Math.abs(normal.y) < 0.9F ? Vector3.Y : Vector3.X).crs(normal).nor();
   }

   private void addQuad(Vector3 center, Vector3 right, Vector3 up, float u1, float v1, float u2, float v2, float alpha) {
      // The quad is two triangles, six vertices, with two corners repeated; it is skipped whole
      // when the batch lacks room.
      if (this.renderer.getNumVertices() + 6 <= this.renderer.getMaxVertices()) {
         this.addVertex(center.x - right.x - up.x, center.y - right.y - up.y, center.z - right.z - up.z, u1, v2, alpha);
         this.addVertex(center.x + right.x - up.x, center.y + right.y - up.y, center.z + right.z - up.z, u2, v2, alpha);
         this.addVertex(center.x + right.x + up.x, center.y + right.y + up.y, center.z + right.z + up.z, u2, v1, alpha);
         this.addVertex(center.x - right.x - up.x, center.y - right.y - up.y, center.z - right.z - up.z, u1, v2, alpha);
         this.addVertex(center.x + right.x + up.x, center.y + right.y + up.y, center.z + right.z + up.z, u2, v1, alpha);
         this.addVertex(center.x - right.x + up.x, center.y - right.y + up.y, center.z - right.z + up.z, u1, v1, alpha);
      }

   }

   private void addVertex(float x, float y, float z, float u, float v, float alpha) {
      this.renderer.color(1.0F, 1.0F, 1.0F, alpha);
      this.renderer.texCoord(u, v);
      this.renderer.vertex(x, y, z);
   }

   @Override
   public void dispose() {
      // Releases the renderer, the four fixed textures and every cached blood texture.
      this.renderer.dispose();
      this.sparkTexture.dispose();
      this.lightTexture.dispose();
      this.smokeTexture.dispose();
      this.impactTexture.dispose();
      Iterator iterator = this.textureCache.values().iterator();

      while(iterator.hasNext()) {
         Texture texture = (Texture)iterator.next();
         texture.dispose();
      }

   }

   public void render(Camera camera, float deltaTime) {
      // With nothing alive, no GL state is touched and no time passes for the effects.
      if (this.particles.size != 0 || this.decals.size != 0 || this.bloodDecals.size != 0) {
         Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
         Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
         // Effects are depth-tested against the scene but write no depth, so overlapping
         // transparent quads do not hide each other; the mask is restored at the end.
         Gdx.gl.glDepthMask(false);
         Gdx.gl.glDisable(GL20.GL_CULL_FACE);
         Gdx.gl.glEnable(GL20.GL_BLEND);
         Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
         if (this.decals.size > 0) {
            // A negative offset draws the marks toward the camera so they do not flicker against
            // the surface.
            Gdx.gl.glEnable(GL20.GL_POLYGON_OFFSET_FILL);
            Gdx.gl.glPolygonOffset(-1.0F, -1.0F);
            this.beginBatch(camera, this.impactTexture);
            Iterator iterator = this.decals.iterator();

            while(iterator.hasNext()) {
               SparkDecal decal = (SparkDecal)iterator.next();
               // 2x2 frame atlas
               float u1 = (float)(decal.frame % 2) * 0.5F;
               // Cell 3 gives u1 = 0.5 and v1 = 0.5, the lower-right quarter.
               float v1 = (float)(decal.frame / 2) * 0.5F;
               this.addQuad(decal.position, this.quadRight.set(decal.right).scl(decal.scale), this.quadUp.set(decal.up).scl(decal.scale), u1, v1, u1 + 0.5F, v1 + 0.5F, 1.0F);
            }

            this.renderer.end();
            Gdx.gl.glDisable(GL20.GL_POLYGON_OFFSET_FILL);
         }

         for(int i = this.particles.size - 1; i >= 0; --i) {
            Particle particle = this.particles.get(i);
            particle.age += deltaTime;
            if (particle.age >= particle.lifetime) {
               // The expired particle goes to the pool for reuse by spawnParticle.
               this.particlePool.add(this.particles.removeIndex(i));
            } else {
               float dragCoefficient;
               float gravityPerSecond;
               if (particle.type == ParticleType.SPARK) {
                  dragCoefficient = 1.0F;
                  gravityPerSecond = -0.378F;
               } else if (particle.type == ParticleType.SMOKE) {
                  dragCoefficient = 4.0F;
                  gravityPerSecond = -0.1F;
               } else {
                  dragCoefficient = 0.0F;
                  gravityPerSecond = 0.0F;
               }

               // Drag scales velocity by 1 - k*dt, floored at 0: smoke with k = 4 at dt = 0.016
               // keeps 0.936 of its speed, and any dt of 0.25 or more stops it.
               particle.velocity.scl(Math.max(0.0F, 1.0F - dragCoefficient * deltaTime));
               particle.velocity.y += gravityPerSecond * deltaTime;
               particle.position.mulAdd(particle.velocity, deltaTime);
            }
         }

         // Rebuilt from the camera each frame, because spawnParticle may have overwritten them
         // since the last draw.
         this.cameraRight.set(camera.direction).crs(camera.up).nor();
         this.cameraUp.set(this.cameraRight).crs(camera.direction).nor();
         // With depth writes off, later batches blend over earlier ones, so this order decides
         // what layers on top.
         this.renderParticles(camera, ParticleType.SMOKE, this.smokeTexture);
         this.renderParticles(camera, ParticleType.SPARK, this.sparkTexture);
         this.renderParticles(camera, ParticleType.LIGHT, this.lightTexture);
         this.renderBloodDecals(camera, deltaTime);
         Gdx.gl.glDepthMask(true);
         Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
      }
   }

   public void spawnHitEffect(Vector3 position, Vector3 normal, int surfaceType, Camera camera) {
      // An out-of-range surface type uses the nearest valid one, 0 or 2.
      surfaceType = MathUtils.clamp(surfaceType, 0, impactSounds.length - 1);
      // Particles start 0.05 in front of the surface while the mark uses the hit point itself.
      this.origin.set(normal).scl(0.05F).add(position);
      if (MathUtils.random() < 0.7F) {
         // random() is below 1, so the count truncates to 2 or 3.
         int count = (int)(MathUtils.random() * 2.0F + 2.0F);

         for(int n = 0; n < count; ++n) {
            this.spawnParticle(ParticleType.SPARK, this.origin, 0.05F, normal, 80.5F, 4.0F, 10.0F, 0.05F, 0.18F, 1.0F, 2.5F, 1.0F, 1.0F);
         }
      }

      // Exactly one light flash per hit; zero speed leaves it motionless.
      this.spawnParticle(ParticleType.LIGHT, this.origin, 0.0F, normal, 0.0F, 0.0F, 0.0F, 0.1F, 0.2F, 1.0F, 2.0F, 2.0F, 2.5F);
      if (!this.lowQuality && MathUtils.random() < 0.7F) {
         int count = (int)(MathUtils.random() * 2.0F + 2.0F);

         for(int n = 0; n < count; ++n) {
            this.spawnParticle(ParticleType.SMOKE, this.origin, 0.1F, normal, 45.5F, 1.0F, 5.0F, 0.2F, 1.0F, 0.8F, 1.5F, 1.0F, 2.0F);
         }
      }

      this.addDecal(position, normal, this.impactProfiles[surfaceType]);
      if (camera != null) {
         this.soundManager.playSpatial(impactSounds[surfaceType], position, camera, 1.0F);
      }

   }

   public void spawnBloodDecal(Vector3 position, Vector3 normal, int level, Camera camera) {
      // The level is clamped to the available groups; an empty group adds no decal.
      Array<BloodConfig> choices = this.bloodConfigs.get(MathUtils.clamp(level, 0, this.bloodConfigs.size - 1));
      if (choices.size > 0) {
         BloodDecal decal = new BloodDecal();
         decal.config = choices.random();
         // The normal is normalised first, so the billboard sits exactly 0.05 behind the hit
         // point, against the normal.
         decal.position.set(normal).nor().scl(-0.05F).add(position);
         this.bloodDecals.add(decal);
      }

      // The body-impact sound plays even when no blood config was available.
      if (camera != null) {
         this.soundManager.playSpatial("sfx_impact_bullet_body", position, camera, 1.0F);
      }

   }

   private static class ImpactProfile {
      int[] frames;
      float scale;

      ImpactProfile(int[] frames, float size) {
         this.frames = frames;
         this.scale = size / 100.0F;
      }
   }

   private static class BloodConfig {
      String url;
      int rows;
      int columns;
      float lifetime;
      float minSize;
      float maxSize;
   }

   private static class BloodDecal {
      BloodConfig config;
      float age;
      final Vector3 position = new Vector3();
   }

   private enum ParticleType {
      SPARK,
      LIGHT,
      SMOKE;
   }

   private static class Particle {
      ParticleType type;
      float age;
      float lifetime;
      float startSize;
      float endSize;
      final Vector3 position = new Vector3();
      final Vector3 velocity = new Vector3();
   }

   private static class SparkDecal {
      int frame;
      float scale;
      final Vector3 position = new Vector3();
      final Vector3 right = new Vector3();
      final Vector3 up = new Vector3();
   }
}
