/*
 * Reads sound definitions from an XML config by regex tag scanning, mapping each name to a path,
 * gain, roll-off distance, emitter limit, and grouping names into playlists. Play requests from
 * play, queue and playSpatial land in parallel pending arrays, and flush later plays up to
 * maxPerFlush of them, loudest first, discarding the rest. playSound resolves playlists to a
 * random member, loads the clip lazily (a mono copy for spatial requests) and enforces a per-name
 * emitter limit and a global voice cap, using start times and durations read from WAV headers.
 * preloadStep spreads loading over several calls under a time budget.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.BooleanArray;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.ObjectMap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SoundBank implements Disposable {

    /**
     * Compared with the number of unexpired entries in busyUntil; reaching it drops only requests
     * quieter than 0.6, so the default never drops anything.
     */
    public static int maxActiveVoices = Integer.MAX_VALUE;


    /**
     * Paths starting with one of these get a mono copy in preloadMono and preloadStep.
     */
    private static final String[] monoPrefixes = {
	"Weapons/", "Impacts/", "Footstep/", "Beep/", "Melee/",
	"Character/", "Movement/", "Shellcasings/", "Effects/"
    };


    /**
     * Group 1 is the tag name, with a leading slash for closing tags; group 2 is the rest of the
     * tag up to '>'.
     */
    private static final Pattern tagPattern = Pattern.compile("<(/?\\w+)([^>]*)>");

    /**
     * These maps are keyed by sound name; paths, gains, rollOffs and emitterCounts are filled
     * together, only for sounds that had a path attribute.
     */
    private final ObjectMap paths        = new ObjectMap();
    private final ObjectMap gains        = new ObjectMap();
    private final ObjectMap emitterCounts = new ObjectMap();
    private final ObjectMap voices       = new ObjectMap();
    /**
     * Maps a playlist name to an Array of member names, pruned after parsing to members present in
     * paths.
     */
    private final ObjectMap playlists    = new ObjectMap();
    /**
     * Caches hold null for clips that failed or were missing, so containsKey stops them being
     * retried.
     */
    private final ObjectMap sounds       = new ObjectMap();
    private final ObjectMap monoSounds   = new ObjectMap();

    /**
     * Divided by 100 from the config; "3000" gives 30. Missing or unparsable values give 30.
     */
    private final ObjectMap rollOffs     = new ObjectMap();

    public float volume = 1f;

    public static int maxPerFlush = 12;

    /**
     * One expiry time (start plus duration) per started voice across all names; its size after
     * pruning is the active-voice count.
     */
    private final FloatArray busyUntil = new FloatArray();

    private final ObjectMap durations = new ObjectMap();


    /**
     * Per name, start times of plays that may still be sounding, oldest first.
     */
    private final ObjectMap playTimes = new ObjectMap();

    /**
     * Baseline so elapsed seconds stay small enough for float precision.
     */
    private final long startTime = System.nanoTime();

    /**
     * pending, pendingVolumes, pendingPans and pendingSpatial are parallel: index i of each
     * describes the same request.
     */
    final Array pending = new Array();
    final FloatArray pendingVolumes = new FloatArray();
    final FloatArray pendingPans = new FloatArray();
    private final BooleanArray pendingSpatial = new BooleanArray();

    public SoundBank() {
	String xml = Gdx.files.internal("gwm/Config/Audio.xml").readString("UTF-8");
	// Comments are stripped first so tags inside them are not parsed.
	xml = xml.replaceAll("(?s)<!--.*?-->", "");

	// Playlist receiving path-less sound references; null when outside a named playlist.
	Array current = null;
	Matcher m = tagPattern.matcher(xml);
	while (m.find()) {
	    String tag  = m.group(1);
	    String body = m.group(2);
	    if (tag.equals("playlist")) {
		String name = getAttribute(body, "name");
		// A playlist without a name sets current to null, so its references are ignored.
		current = name == null ? null : new Array();
		if (name != null) playlists.put(name, current);
	    } else if (tag.equals("sound")) {
		String name = getAttribute(body, "name");
		String path = getAttribute(body, "path");
		if (name == null) continue;
		// A sound with a path defines a clip; one without a path is a playlist reference, kept
		// only inside a playlist.
		if (path != null) {
		    paths.put(name, path.replace(".mwav", ".wav"));

		    String gain = getAttribute(body, "gain");
		    // A trailing "f" is removed, so "0.8f" parses as 0.8.
		    gains.put(name, gain == null ? 1f : Float.parseFloat(gain.replace("f", "")));

		    String r = getAttribute(body, "rollOff");
		    try {
			rollOffs.put(name, r == null ? 30f
			    : Float.parseFloat(r.replace("f", "").trim()) / 100f);
		    } catch (NumberFormatException e) {
			rollOffs.put(name, 30f);
		    }

		    String n = getAttribute(body, "numEmitter");
		    // Clamped to at least 1, so "0" or a negative value yields 1.
		    emitterCounts.put(name, n == null ? 1 : Math.max(1, Integer.parseInt(n.trim())));
		} else if (current != null) {
		    current.add(name);
		}
	    } else if (!tag.startsWith("/")) {
		// Any other opening tag ends the current playlist.
		current = null;
	    }
	}

	// Members with no path, such as unknown names or nested playlist names, are removed; iterating
	// backwards keeps removeIndex from skipping entries.
	for (Object values : playlists.values()) {
	    Array playlist = (Array)values;
	    for (int i = playlist.size - 1; i >= 0; i--)
		if (!paths.containsKey(playlist.get(i))) playlist.removeIndex(i);
	}
    }

    private static String getAttribute(String body, String name) {
	// The leading word boundary stops "name" from matching inside "filename=".
	Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(body);
	return m.find() ? m.group(1) : null;
    }

    private Sound loadSound(String name) {
	if (sounds.containsKey(name)) return (Sound)sounds.get(name);
	Sound sound = null;
	String path = (String)paths.get(name);
	if (path != null) {
	    FileHandle file = Gdx.files.internal("gwm/Audio/" + path);
	    if (file.exists())
		try {
		    FileHandle loaded = AudioCache.load(file);
		    sound = Gdx.audio.newSound(loaded);
		    // Duration is read from the file the Sound was built from; if loading throws, no
		    // duration is stored and playSound falls back to 0.5 s.
		    durations.put(name, wavDuration(loaded));
		} catch (Exception e) {
		    Gdx.app.error("SoundBank", "Falha ao carregar " + file + ": " + e.getMessage());
		}
	}
	sounds.put(name, sound);
	return sound;
    }

    private Sound loadMonoSound(String name) {
	if (monoSounds.containsKey(name)) {
	    Sound cached = (Sound)monoSounds.get(name);
	    // A cached null means the file was not stereo or failed, so the regular clip is used.
	    return cached != null ? cached : loadSound(name);
	}
	Sound mono = null;
	String path = (String)paths.get(name);
	if (path != null) {
	    FileHandle file = Gdx.files.internal("gwm/Audio/" + path);
	    // Only two-channel files get a mono copy; others keep null in monoSounds.
	    if (file.exists() && AudioCache.channelCount(file) == 2)
		try {
		    mono = Gdx.audio.newSound(AudioCache.loadMono(file));
		} catch (Exception e) {
		    Gdx.app.error("SoundBank", "Falha ao carregar (mono) " + file + ": " + e.getMessage());
		    mono = null;
		}
	}
	monoSounds.put(name, mono);
	// The regular version is always loaded as well, also when a mono one exists.
	Sound fallback = loadSound(name);
	return mono != null ? mono : fallback;
    }

    private void playSound(String name, float volume, float pan, boolean spatial) {
	Array playlist = (Array)playlists.get(name);
	// From here on the chosen member's name, not the playlist's, drives emitter limits, gain and
	// voice tracking.
	if (playlist != null && playlist.notEmpty()) name = (String)playlist.random();
	Sound sound = spatial ? loadMonoSound(name) : loadSound(name);
	if (sound == null) return;

	int max = ((Integer)emitterCounts.get(name, 1)).intValue();

	float now = (System.nanoTime() - startTime) / 1.0E9f;
	FloatArray times = (FloatArray)playTimes.get(name);
	if (times == null) playTimes.put(name, times = new FloatArray(4));
	float life = ((Float)durations.get(name, Float.valueOf(0.5f))).floatValue();
	// Start times older than the clip's duration are dropped, leaving only plays of this name
	// still sounding.
	for (int i = times.size - 1; i >= 0; i--)
	    if (now - times.get(i) >= life) times.removeIndex(i);

	// On mobile, a name at its emitter limit drops quiet requests instead of stealing a voice.
	if (times.size >= max && MainGame.isMobile() && volume < 0.6f) return;

	for (int i = this.busyUntil.size - 1; i >= 0; i--)
	    if (this.busyUntil.get(i) <= now) this.busyUntil.removeIndex(i);
	// The global cap skips only quiet requests; loud ones play even past it.
	if (this.busyUntil.size >= maxActiveVoices && volume < 0.6f) return;
	// At the limit the oldest start time is replaced, matching the voice stopped below.
	if (times.size >= max) times.removeIndex(0);
	times.add(now);
	this.busyUntil.add(now + life);

	VoiceQueue active = (VoiceQueue)voices.get(name);
	if (active == null) voices.put(name, active = new VoiceQueue());
	// The oldest tracked instance is stopped to free a slot; if stopping by id is unsupported,
	// tracking restarts from zero.
	if (active.count >= max)
	    try {
		sound.stop(active.pop());
	    } catch (UnsupportedOperationException e) {
		active.count = 0;
	    }

	// Request volume times bank volume times configured gain: 0.5 × 1 × 0.8 gives 0.4.
	float vol = volume * this.volume * ((Float)gains.get(name, Float.valueOf(1f))).floatValue();
	long id = sound.play(vol, 1f, pan);
	// Only positive ids are tracked, so a failed play adds nothing to stop later.
	if (id > 0L) active.add(id);
    }

    public void play(String name) {
	// Full volume, centred, non-spatial, and deferred until the next flush.
	queue(name, 1f, 0f);
    }

    public void queue(String name, float volume, float pan) {
	addPending(name, volume, pan, false);
    }

    public void flush() {
	int remaining = this.pending.size;
	for (int i = 0; i < maxPerFlush && remaining > 0; i++, remaining--) {
	    int best = -1;
	    // Linear scan for the loudest entry not yet played; ties keep the earlier request.
	    for (int j = 0; j < this.pending.size; j++)
		if (this.pending.get(j) != null && (best < 0 || this.pendingVolumes.get(j) > this.pendingVolumes.get(best)))
		    best = j;
	    if (best < 0) break;
	    playSound(
		(String)this.pending.get(best),
		this.pendingVolumes.get(best),
		this.pendingPans.get(best),
		this.pendingSpatial.get(best));
	    // Nulling marks the entry as played so the next scan skips it.
	    this.pending.set(best, null);
	}
	// Unplayed requests are discarded: with 20 pending and maxPerFlush 12, the 12 loudest play and
	// 8 are dropped.
	this.pending.clear();
	this.pendingVolumes.clear();
	this.pendingPans.clear();
	this.pendingSpatial.clear();
    }

    private void addPending(String name, float volume, float pan, boolean spatial) {
	// Requests below 0.03 volume, often faint spatial sounds, are ignored.
	if (name == null || name.isEmpty() || volume < 0.03f) return;
	this.pending.add(name);
	this.pendingVolumes.add(volume);
	this.pendingPans.add(pan);
	this.pendingSpatial.add(spatial);
    }

    static float  wavDuration(FileHandle file) {
	try {
	    byte[] data = file.readBytes();
	    ByteBuffer header = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	    int byteRate = 0; 
	    int dataSize = -1;
	    // Chunk walking starts after the 12-byte RIFF header and WAVE identifier.
	    int offset = 12;
	    while (offset + 8 <= data.length) {
		String id  = new String(data, offset, 4, StandardCharsets.US_ASCII);
		int size = header.getInt(offset + 4);
		// The byte rate sits 8 bytes into the fmt chunk body.
		if (id.equals("fmt ")) byteRate = header.getInt(offset + 16);
		else if (id.equals("data")) dataSize = size;
		// A size whose top bit is set reads as negative and ends the walk.
		if (size < 0) break;
		// Chunks are padded to an even length, so an odd size skips one extra byte.
		offset += 8 + size + (size & 1);
	    }
	    // Seconds are data bytes over byte rate: 176400 bytes at 88200 bytes/s gives 2.0.
	    return (byteRate > 0 && dataSize > 0) ? dataSize / (float)byteRate : 0.5f;
	} catch (RuntimeException e) {}
	return 0.5f;
    }

    public Array getSoundNames() {
	// Only names with paths are returned; playlist names are not included.
	return paths.keys().toArray();
    }

    public void dispose() {
	for (Object value : sounds.values()) {
	    Sound s = (Sound)value;
	    if (s != null) s.dispose();
	}
	for (Object value : monoSounds.values()) {
	    Sound s = (Sound)value;
	    if (s != null) s.dispose();
	}
	// Cleared caches mean later plays load and create the clips again.
	sounds.clear();
	monoSounds.clear();
    }

    public void playSpatial(String name, Vector3 sourceWorld, Camera camera, float volume) {
	if (name == null || sourceWorld == null || camera == null) return;
	float dx = sourceWorld.x - camera.position.x;
	float dy = sourceWorld.y - camera.position.y;
	float dz = sourceWorld.z - camera.position.z;
	float dist = (float)Math.sqrt(dy * dy + dx * dx + dz * dz);
	float rollOff = getRollOff(name);
	// At or beyond the roll-off distance nothing is queued.
	if (dist >= rollOff) return;

	// Linear falloff: roll-off 30, distance 15, volume 1 gives 0.5.
	float gain = volume * (1f - dist / rollOff);

	float pan = 0f;
	float fx = camera.direction.x;
	float fz = camera.direction.z;
	float fLen = (float)Math.sqrt(fx * fx + fz * fz);
	float hDist = (float)Math.sqrt(dx * dx + dz * dz);
	// Panning uses only the horizontal XZ plane; when the camera looks straight up or down, or the
	// source is directly above or below, pan stays 0 and no facing factor applies.
	if (fLen > 0.0001f && hDist > 0.0001f) {
	    fx /= fLen;
	    fz /= fLen;
	    float tx = dx / hDist;
	    float tz = dz / hDist;
	    float front = fx * tx + fz * tz;
	    // front is the cosine between facing and source direction, so the factor runs from 0.75
	    // behind to 1.0 ahead; a source to the side gets 0.875.
	    gain *= 0.75f + 0.25f * (front + 1f) * 0.5f;
	    // side is the sine of that angle, reaching ±1 for a source directly to one side.
	    float side = -fz * tx + fx * tz;
	    // Within 1.5 units horizontally the pan shrinks proportionally: 0.75 units halves it.
	    float panScale = Math.min(1f, hDist / 1.5f);
	    pan = side * panScale;
	}

	// The spatial flag makes flush play the mono copy when one exists.
	addPending(name, gain, MathUtils.clamp(pan, -1f, 1f), true);
    }

    public void preload(String name) {
	// A playlist name preloads every member; only regular clips are loaded, never mono copies.
	Array playlist = (Array)this.playlists.get(name);
	if (playlist != null) {
	    for (Object value : playlist) loadSound((String)value);
	} else {
	    loadSound(name);
	}
    }

    public void preloadMono() {
	for (Object item : this.paths) {
	    ObjectMap.Entry entry = (ObjectMap.Entry)item;
	    String path = (String)entry.value;
	    for (String prefix : monoPrefixes) {
		if (path.startsWith(prefix)) {
		    loadMonoSound((String)entry.key);
		    break;
		}
	    }
	}
    }

    private int preloadIndex;
    private Array preloadQueue;

    /**
     * The first call builds a queue of every sound name followed by "mono:" entries for
     * prefix-matched paths. The do-while loads at least one entry per call, even with a zero
     * budget. Returns true once everything is loaded.
     */
    public boolean preloadStep(long budgetNanos) {
	if (this.preloadQueue == null) {
	    this.preloadQueue = new Array<>();
	    for (Object name : getSoundNames()) this.preloadQueue.add(name);
	    for (Object item : this.paths) {
		ObjectMap.Entry entry = (ObjectMap.Entry)item;
		String path = (String)entry.value;
		for (String prefix : monoPrefixes) {
		    if (path.startsWith(prefix)) { this.preloadQueue.add("mono:" + entry.key); break; }
		}
	    }
	}
	long deadline = System.nanoTime() + budgetNanos;
	do {
	    if (this.preloadIndex >= this.preloadQueue.size) return true;
	    String entry = (String)this.preloadQueue.get(this.preloadIndex++);
	    if (entry.startsWith("mono:")) loadMonoSound(entry.substring(5));
	    else loadSound(entry);
	} while (System.nanoTime() < deadline);
	// True when the entry just loaded was the last one.
	return this.preloadIndex >= this.preloadQueue.size;
    }

    public float getRollOff(String name) {
	String sound = name;
	Array playlist = (Array)this.playlists.get(name);
	// A playlist uses its first member's roll-off, not that of the member chosen at play time.
	if (playlist != null && playlist.notEmpty()) sound = (String)playlist.first();
	return ((Float)this.rollOffs.get(sound, Float.valueOf(30f))).floatValue();
    }

    /**
     * Clips stay loaded; only playback, voice and timing state and pending requests are cleared.
     */
    public void stopAll() {
	for (Object value : sounds.values()) {
	    Sound s = (Sound)value;
	    if (s != null) s.stop();
	}
	for (Object value : monoSounds.values()) {
	    Sound s = (Sound)value;
	    if (s != null) s.stop();
	}
	voices.clear();
	playTimes.clear();
	busyUntil.clear();
	pending.clear();
	pendingVolumes.clear();
	pendingPans.clear();
	pendingSpatial.clear();
    }

    /**
     * False before the first preloadStep call, since the queue is not built yet.
     */
    public boolean isPreloadDone() { return this.preloadQueue != null && this.preloadIndex >= this.preloadQueue.size; }

    /**
     * Play ids in start order, so pop returns the oldest; removal shifts the remaining ids left.
     */
    private static final class VoiceQueue {
	long[] ids = new long[16];
	int count;

	void add(long id) {
	    // Capacity doubles when full.
	    if (this.count == this.ids.length) this.ids = Arrays.copyOf(this.ids, this.count * 2);
	    this.ids[this.count++] = id;
	}

	long pop() {
	    long id = this.ids[0];
	    // Needs count > 0; playSound calls pop only when count is at least the emitter limit,
	    // which is 1 or more.
	    System.arraycopy(this.ids, 1, this.ids, 0, --this.count);
	    return id;
	}
    }
}
