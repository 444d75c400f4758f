/*
 * Serves gwm/ asset paths from a packed archive behind libGDX's Files, while every other lookup
 * goes to the previous Files. install picks a source: the Channel from pakSupplier, or a gwm.pak
 * found under app/ or in the working directory when no gwm folder exists. The constructor reads
 * and unscrambles the index into an entry map and a directory set. PakFileHandle then reads each
 * entry by position on demand, unscrambling it with a seed from its name and inflating it if it is
 * marked compressed. installedFiles keeps the wrapper so reinstall can put it back.
 */
package unnamed;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Arquivos do jogo lidos do pacote "gwm.pak" no lugar da pasta {@code gwm/}.
 *
 * <p>O índice e cada entrada são embaralhados com xorshift; a semente de cada
 * entrada é um hash do NOME no estilo FNV-1a. Entradas podem vir comprimidas
 * com deflate.
 */
public final class PakFiles {

    /** Fornece o {@link Channel} do gwm.pak; se nulo, o pacote é procurado na pasta atual. */
    public static Callable pakSupplier;

    /** Files do pak instalados por último. */
    private static Files installedFiles;

    /**
     * A valid pack starts with these seven ASCII bytes, then a 4-byte big-endian index length,
     * then the scrambled index.
     */
    private static final byte[] magic = "GWMPAK1".getBytes(StandardCharsets.US_ASCII);

    /** Canal posicional com o deslocamento do pacote dentro dele. */
    public static final class Channel {
        final FileChannel channel;
        /**
         * Added to every read position, so the pack may start partway into a larger file;
         * openChannel uses 0.
         */
        final long offset;
        /** Fechado junto com o {@code channel}, quando não é nulo. */
        final Closeable closeable;

        public Channel(FileChannel channel, long offset, Closeable closeable) {
            this.channel = channel;
            this.offset = offset;
            this.closeable = closeable;
        }
    }

    /**
     * Entrada do índice do pacote.
     */
    private static final class Entry {
        /**
         * Position of the stored bytes relative to the start of the pack, not of the file;
         * readFully adds the channel offset.
         */
        long offset;
        int inflatedLength;
        /**
         * Number of bytes actually read from the channel; for compressed entries inflatedLength is
         * the size after inflating, which length() reports.
         */
        int storedLength;
        boolean compressed;
    }

    private final Channel source;
    /**
     * Keys are entry names exactly as written in the index; directories holds every non-empty
     * prefix of a name that ends just before a slash.
     */
    private final Map entries = new HashMap<>();
    private final Set directories = new HashSet<>();

    /**
     * Reads the whole index at construction, so a truncated or foreign file fails here, before any
     * handle exists.
     */
    private PakFiles(Channel source) throws IOException {
        this.source = source;
        byte[] m = new byte[magic.length];
        readFully(m, 0);
        if (!Arrays.equals(m, magic))
            throw new IOException("gwm.pak nao e um pacote do jogo");

        byte[] head = new byte[4];
        readFully(head, magic.length);
        // A negative length throws NegativeArraySizeException at the allocation below, and mount
        // closes the channel for that too.
        int indexLength = ByteBuffer.wrap(head).getInt();
        byte[] index = new byte[indexLength];
        readFully(index, magic.length + 4L);
        // The index uses one fixed seed, unlike entries, whose seeds come from their names.
        xorCipher(index, 0x47574D2D50414B31L);

        DataInputStream din = new DataInputStream(new ByteArrayInputStream(index));
        // Each record is a modified-UTF name, an 8-byte offset, the inflated and stored lengths
        // and a compressed flag, in that order; a repeated name replaces the earlier record.
        int count = din.readInt();
        for (int i = 0; i < count; i++) {
            String name = din.readUTF();
            Entry e = new Entry();
            e.offset = din.readLong();
            e.inflatedLength = din.readInt();
            e.storedLength = din.readInt();
            e.compressed = din.readBoolean();
            entries.put(name, e);

            // Adds each ancestor, e.g. "gwm/a/b.png" adds "gwm" and "gwm/a"; slash > 0 skips a
            // leading slash, and the ternary ends the loop after a trailing one.
            for (int slash = name.indexOf('/'); slash > 0; slash = (slash + 1 < name.length()) ? name.indexOf('/', slash + 1) : -1) {
                directories.add(name.substring(0, slash));
            }
        }
    }

    /**
     * Positional reads leave the channel's own position alone; the loop is needed because one read
     * may return fewer bytes than asked, and -1 means the data ended early.
     */
    private void readFully(byte[] buffer, long offset) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(buffer);
        while (buf.hasRemaining()) {
            if (source.channel.read(buf, source.offset + offset + buf.position()) < 0)
                throw new EOFException("gwm.pak incompleto");
        }
    }

    /**
     * Instala os Files do pak: pelo {@link #pakSupplier}, se houver, ou pelo gwm.pak
     * da pasta atual quando não existe a pasta {@code gwm/}.
     */
    public static void install() {
        // Read once into a local so the null check and the call use the same supplier.
        Callable supplier = pakSupplier;
        if (supplier != null) {
            Channel channel = null;
            try {
                // A result that is not a Channel throws ClassCastException, which is caught and
                // wrapped like any other failure.
                channel = (Channel) supplier.call();
                Gdx.files = installedFiles = new PakFilesWrapper(Gdx.files, new PakFiles(channel));
            } catch (Exception e) {
                closeQuietly(channel);
                throw new GdxRuntimeException("Nao foi possivel abrir gwm.pak", e);
            }
			// With a supplier set, the search on disk is skipped entirely.
			return;
        }

        File pak = findPakFile(new File("."));
        // A gwm folder on disk takes precedence: the pack is not mounted and Gdx.files stays
        // unchanged.
        if (pak == null || new File("gwm").isDirectory()) return;
        try {
            Gdx.files = installedFiles = mount(Gdx.files, pak);
        } catch (IOException e) {
            throw new GdxRuntimeException("Nao foi possivel abrir gwm.pak", e);
        }
    }

    /** Reinstala os Files do pak se Gdx.files tiver sido trocado por outro. */
    public static void reinstall() {
        // Acts only after a successful install, and treats any PakFilesWrapper as already
        // installed.
        if (installedFiles != null && !(Gdx.files instanceof PakFilesWrapper)) {
            Gdx.files = installedFiles;
        }
    }

    /**
     * Procura o pacote em {@code app/} dentro da pasta base e depois na própria
     * pasta base.
     */
    public static File findPakFile(File baseDir) {
        // app/gwm.pak is checked first; a directory named gwm.pak fails isFile and is skipped.
        for (File pak : new File[]{new File(new File(baseDir, "app"), "gwm.pak"), new File(baseDir, "gwm.pak")}) {
            if (pak.isFile()) return pak;
        }
        return null;
    }

    /** Wrapper que separa o prefixo {@code gwm/} do resto: gwm/* vai ao pak, o resto ao delegado. */
    private static final class PakFilesWrapper implements Files, Closeable {
        private final Files delegate;
        private final PakFiles pak;

        PakFilesWrapper(Files delegate, PakFiles pak) {
            this.delegate = delegate;
            this.pak = pak;
        }

        @Override
        public FileHandle getFileHandle(String file, FileType type) {
            // Only Internal requests go through internal(); other types reach the delegate even
            // for gwm paths.
            return type == FileType.Internal ? internal(file) : delegate.getFileHandle(file, type);
        }

        @Override
        public FileHandle internal(String path) {
            String n = normalizeName(path);
            // The normalized name is compared, so "./gwm\x.png" reaches the pack as "gwm/x.png",
            // while "gwmdata/x" does not match because the prefix needs the slash.
            return (n.equals("gwm") || n.startsWith("gwm/")) ? new PakFileHandle(pak, n) : delegate.internal(path);
        }

        @Override
        public void close() throws IOException {
            // Closes the channel, then the extra Closeable that owns it, such as the
            // RandomAccessFile from openChannel.
            pak.source.channel.close();
            if (pak.source.closeable != null) pak.source.closeable.close();
        }

        // demais métodos: puro encaminhamento ao delegado
        @Override public FileHandle classpath(String path) { return delegate.classpath(path); }
        @Override public FileHandle absolute(String path) { return delegate.absolute(path); }
        @Override public FileHandle external(String path) { return delegate.external(path); }
        @Override public FileHandle local(String path) { return delegate.local(path); }
        @Override public String getExternalStoragePath() { return delegate.getExternalStoragePath(); }
        @Override public boolean isExternalStorageAvailable() { return delegate.isExternalStorageAvailable(); }
        @Override public String getLocalStoragePath() { return delegate.getLocalStoragePath(); }
        @Override public boolean isLocalStorageAvailable() { return delegate.isLocalStorageAvailable(); }
    }

    /**
     * FileHandle de uma entrada ou pasta do pacote.
     */
    private static final class PakFileHandle extends FileHandle {
        private final PakFiles pak;
        private final String pakPath;

        PakFileHandle(PakFiles pak, String pakPath) {
            // The File passed to the superclass carries only the pack path; the read methods below
            // use the pack instead of the disk.
            super(new File(pakPath), Files.FileType.Internal);
            this.pak = pak;
            this.pakPath = pakPath;
        }

        /**
         * A path exists if it is an entry or an ancestor of one; the root "" is never in
         * directories.
         */
        @Override public boolean exists() { return pak.hasEntry(pakPath) || pak.hasDirectory(pakPath); }
        @Override public boolean isDirectory() { return pak.hasDirectory(pakPath); }
        @Override public long lastModified() { return 0; }
        /**
         * 0 for directories and unknown paths.
         */
        @Override public long length() { return pak.entryLength(pakPath); }

        @Override
        public byte[] readBytes() {
            // readEntry reads and decodes the whole entry again on each call; nothing is cached.
            return pak.readEntry(pakPath);
        }

        @Override
        public java.io.InputStream read() {
            // The stream wraps a fully decoded array, so the entire entry is in memory before the
            // first byte is read.
            return new java.io.ByteArrayInputStream(pak.readEntry(pakPath));
        }

        @Override
        public ByteBuffer map(FileChannel.MapMode mode) {
            // Entries are scrambled and possibly compressed, so no file region holds the plain
            // bytes to map.
            throw new GdxRuntimeException("Arquivo do pacote nao pode ser mapeado: " + pakPath);
        }

        @Override
        public FileHandle[] list() {
            // Children come in HashMap key order, not sorted.
            List children = pak.listChildren(pakPath);
            FileHandle[] files = new FileHandle[children.size()];
            for (int i = 0; i < files.length; i++)
                files[i] = new PakFileHandle(pak, (String) children.get(i));
            return files;
        }

        @Override
        public FileHandle child(String name) {
            // Normalizing resolves "..", e.g. "gwm/ui" plus "../x.png" gives "gwm/x.png".
            return new PakFileHandle(pak, normalizeName(pakPath.isEmpty() ? name : pakPath + "/" + name));
        }

        @Override
        public FileHandle sibling(String name) {
            int slash = pakPath.lastIndexOf('/');
            // Keeps everything up to and including the last slash; a top-level path such as "gwm"
            // yields just the name.
            return new PakFileHandle(pak, normalizeName(slash < 0 ? name : pakPath.substring(0, slash + 1) + name));
        }

        @Override
        public FileHandle parent() {
            int slash = pakPath.lastIndexOf('/');
            // The parent of a top-level path is the root "".
            return new PakFileHandle(pak, slash < 0 ? "" : pakPath.substring(0, slash));
        }

        @Override
        public String path() {
            return pakPath;
        }
    }

    /** Normaliza nomes do pacote: separadores de plataforma, prefixos redundantes e segmentos relativos. */
    private static String normalizeName(String path) {
        // Backslashes become slashes first, so Windows-style paths match entry names.
        String result = path.replace('\\', '/');
        while (result.startsWith("./")) result = result.substring(2);
        // Segments are only rebuilt when ".." appears, e.g. "a/./b/../c" becomes "a/c"; a ".."
        // with nothing to pop is dropped, and without any ".." inner "." and empty segments are
        // kept.
        if (result.contains("..")) {
            java.util.List segments = new java.util.ArrayList();
            for (String part : result.split("/")) {
                if (part.equals("..") && !segments.isEmpty()) segments.remove(segments.size() - 1);
                else if (!part.isEmpty() && !part.equals(".")) segments.add(part);
            }
            result = String.join("/", segments);
        }
        // Only one trailing slash is removed.
        if (result.endsWith("/")) result = result.substring(0, result.length() - 1);
        return result;
    }

    /** Hash do nome da entrada no estilo FNV-1a, usado como semente do embaralhamento. */
    private static long hashName(String name) {
        // Each UTF-16 char is xored in whole rather than byte by byte, and the final xor uses the
        // same constant as the index seed.
        long hash = -7046029254386353131L;
        for (int i = 0; i < name.length(); i++) {
            hash = (hash ^ name.charAt(i)) * 1099511628211L;
        }
        return hash ^ 0x47574D2D50414B31L;
    }

    /** Embaralha/desembaralha os bytes com um fluxo xorshift derivado de {@code seed}. */
    private static void xorCipher(byte[] data, long seed) {
        // A zero state would make xorshift return zero forever, which would leave the data
        // unchanged.
        if (seed == 0L) seed = 1L;
        // Each 8-byte block takes one xorshift step, and the multiplied state's bytes, lowest
        // first, are xored in; a short last block uses only the low bytes. Since xor undoes
        // itself, the same seed both scrambles and unscrambles.
        for (int i = 0; i < data.length; i += 8) {
            seed ^= seed >>> 12;
            seed ^= seed << 25;
            seed ^= seed >>> 27;
            long mixed = 2685821657736338717L * seed;
            for (int j = 0; j < 8 && i + j < data.length; j++) {
                data[i + j] ^= (byte) (mixed >>> (j * 8));
            }
        }
    }

    /**
     * Accepts null and closes both parts, swallowing their IOExceptions so the caller's original
     * error is the one reported.
     */
    private static void closeQuietly(Channel c) {
        if (c == null) return;
        try { if (c.channel != null) c.channel.close(); } catch (IOException ignored) { }
        try { if (c.closeable != null) c.closeable.close(); } catch (IOException ignored) { }
    }

    private static Channel openChannel(File file) throws FileNotFoundException {
        // The RandomAccessFile is kept as the Closeable so closing the Channel also releases the
        // file.
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        return new Channel(raf.getChannel(), 0, raf);
    }

    /** Lê, desembaralha e, se preciso, descomprime uma entrada; null se ela faltar ou a leitura falhar. */
    byte[] readEntry(String name) {
        // Expects a name already normalized as in the index.
        Entry e = (Entry) entries.get(name);
        if (e == null) {
            GdxErrors.fail("Arquivo nao existe no gwm.pak: ", name);
            return null;
        }
        byte[] stored = new byte[e.storedLength];
        try {
            readFully(stored, e.offset);
        } catch (IOException exc) {
            GdxCauseErrors.throwGdxRuntimeWithCause("Erro lendo ", name, " do gwm.pak", exc);
            return null;
        }
        // Unscrambling must come before inflating, because the deflate stream itself is scrambled
        // with the seed from this exact name.
        xorCipher(stored, hashName(name));
        if (!e.compressed) return stored;
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(stored);
            byte[] inflated = new byte[e.inflatedLength];
            int offset = 0;
            // Stops when the buffer is full or the stream ends; a shorter stream leaves trailing
            // zeros. Zero output while needing input or a dictionary means the stored bytes ran
            // out.
            while (offset < inflated.length && !inflater.finished()) {
                int n = inflater.inflate(inflated, offset, inflated.length - offset);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                    throw new DataFormatException("entrada truncada");
                offset += n;
            }
            return inflated;
        } catch (DataFormatException exc) {
            throw new GdxRuntimeException("Arquivo corrompido no gwm.pak: " + name, exc);
        } finally {
            // Frees the inflater's native memory on every path, including failures.
            inflater.end();
        }
    }

    List listChildren(String directory) {
        List children = new ArrayList();
        // The root "" uses an empty prefix, so top-level names are listed; under "gwm", entries
        // "gwm/a/b" and "gwm/c" give "gwm/a" and "gwm/c", and seen keeps "gwm/a" from repeating
        // once per file inside it.
        String prefix = directory.isEmpty() ? "" : directory + "/";
        Set seen = new HashSet();
        for (String name : (Set<String>) entries.keySet()) {
            if (!name.startsWith(prefix)) continue;
            String rest = name.substring(prefix.length());
            int slash = rest.indexOf('/');
            if (slash >= 0) rest = rest.substring(0, slash);
            if (seen.add(rest)) children.add(prefix + rest);
        }
        return children;
    }

    boolean hasDirectory(String directory) {
        return directories.contains(directory);
    }

    boolean hasEntry(String name) {
        return entries.containsKey(name);
    }

    long entryLength(String name) {
        Entry e = (Entry) entries.get(name);
        return e == null ? 0 : e.inflatedLength;
    }

    /**
     * Monta o gwm.pak de {@code pakFile} sobre os Files {@code base}, com leituras
     * posicionais pelo canal do arquivo.
     */
    public static Files mount(Files base, File pakFile) throws IOException {
        // If the header or index cannot be read, the channel is closed before the error
        // propagates; on success the returned wrapper owns it.
        Channel channel = openChannel(pakFile);
        try {
            return new PakFilesWrapper(base, new PakFiles(channel));
        } catch (IOException | RuntimeException | Error e) {
            closeQuietly(channel);
            throw e;
        }
    }
}
