/*
 * Records which internal asset paths the program asks for and merges them into a sorted text file.
 * install stores the trace path and wraps the current Gdx.files in TracingFiles, whose internal
 * lookups return TracingFileHandle objects. Each such handle records its path when it is built,
 * and so do the handles returned by its child, sibling, parent and list. record and flush share
 * one static sorted set and are synchronized on the class, and both return at once while no path
 * is set. flush merges the existing file with the recorded paths and rewrites it.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

/**
 * Grava, toda vez que algo pede um arquivo interno, QUAL arquivo foi pedido.
 *
 * {@link #install} troca o {@code Gdx.files} por um que registra cada caminho
 * interno; {@link #flush} soma os caminhos registrados ao arquivo de trace.
 * Sem {@link #install}, {@link #record} e {@link #flush} nao fazem nada.
 */
public abstract class AssetTracer {

    /**
     * Stays null until install runs, and acts as the on switch that record and flush test first.
     */
    private static String tracePath;

    // TreeSet: caminhos em ordem.
    private static final Set<String> traced = new TreeSet<>();

    /**
     * The path is stored before the swap, so handles created through the new Gdx.files are
     * recorded from the start. Each call wraps whatever Gdx.files holds at that moment, so a
     * second call wraps the tracing wrapper again.
     */
    public static void install(final String path) {
        AssetTracer.tracePath = path;
        Gdx.files = new TracingFiles(Gdx.files);
    }

    static synchronized void record(final String path) {
        if (AssetTracer.tracePath == null) {
            return;
        }

        // Backslashes become forward slashes, so "a\\b.png" and "a/b.png" collapse into the single
        // entry "a/b.png"; the set drops repeats.
        AssetTracer.traced.add(path.replace('\\', '/'));
    }

    /**
     * Soma ao arquivo de trace o que foi pedido, sem apagar o que ja
     * estava la.
     */
    public static synchronized void flush() {
        if (AssetTracer.tracePath == null) {
            return;
        }

        final var out = new File(AssetTracer.tracePath);
        // A TreeSet merges the old lines with this run's paths, dropping duplicates and keeping
        // the output sorted.
        final var lines = new TreeSet<String>();

        if (out.exists()) {
            try {
                // If reading fails, lines stays empty, so the rewrite below then holds only this
                // run's paths.
                lines.addAll(
                    Files.readAllLines(out.toPath())
                );
            } catch (
                final IOException ignored
            ) { /* nasce vazio */ }
        }

        // so caminhos que existem como arquivo.
        for (final String line : AssetTracer.traced) {
            // A relative path is resolved against the process working directory, so an entry
            // counts only if a regular file exists there.
            if (new File(line).isFile()) {
                lines.add(line);
            }
        }

        // FileWriter opened without the append flag truncates the file, and then the whole merged
        // set is written back, one path per line.
        try (
            final var writer = new FileWriter(out)
        ) {
            for (final String line : lines) {
                writer.write(line + "\n");
            }
        } catch (
            final IOException e
        ) {
            // Write failures are reported through the application log and not rethrown, so callers
            // of flush never see the IOException.
            Gdx.app.error(
                "AssetTrace",
                "nao gravou " + AssetTracer.tracePath,
                e
            );
        }
    }

    /** FileHandle interno que registra o proprio caminho ao ser criado, e
     *  tambem o dos handles que deriva dele. */
    private static final class TracingFileHandle extends FileHandle {

        /**
         * Reads, sizes and listings go to this wrapped handle; the wrapper adds the recording.
         */
        private final FileHandle delegate;

        TracingFileHandle(final FileHandle delegate) {
            // The superclass gets the delegate's File and the Internal type, so inherited methods
            // not overridden here work on that same file. Recording happens in the constructor, so
            // a handle counts as requested even if it is never read.
            super(delegate.file(), com.badlogic.gdx.Files.FileType.Internal);
            this.delegate = delegate;

            AssetTracer.record(delegate.path());
        }

        @Override public FileHandle child(final String name) {
            return new TracingFileHandle(this.delegate.child(name));
        }

        @Override public boolean exists() {
            return this.delegate.exists();
        }

        @Override public File file() {
            return this.delegate.file();
        }

        @Override public long length() {
            return this.delegate.length();
        }

        /**
         * Each entry in the returned array is replaced by a wrapper, so every path found by
         * listing is recorded at that moment.
         */
        @Override public FileHandle[] list() {
            final FileHandle[] entries = this.delegate.list();
            for (int i = 0; i < entries.length; i++) {
                entries[i] = new TracingFileHandle(entries[i]);
            }
            return entries;
        }

        @Override public FileHandle parent() {
            return new TracingFileHandle(this.delegate.parent());
        }

        /**
         * Passes straight through without recording again, since the path was already recorded
         * when this handle was built.
         */
        @Override public InputStream read() {
            return this.delegate.read();
        }

        @Override public FileHandle sibling(final String name) {
            return new TracingFileHandle(this.delegate.sibling(name));
        }
    }

    /**
     * Only internal lookups are wrapped; absolute, classpath, external and local handles come
     * straight from the delegate and are never recorded.
     */
    private static final class TracingFiles implements com.badlogic.gdx.Files {

        private final com.badlogic.gdx.Files delegate;

        TracingFiles(final com.badlogic.gdx.Files delegate) {
            this.delegate = delegate;
        }

        @Override public FileHandle absolute(final String path) {
            return this.delegate.absolute(path);
        }

        @Override public FileHandle classpath(final String path) {
            return this.delegate.classpath(path);
        }

        @Override public FileHandle external(final String path) {
            return this.delegate.external(path);
        }

        @Override public String getExternalStoragePath() {
            return this.delegate.getExternalStoragePath();
        }

        @Override public FileHandle getFileHandle(final String path, final FileType type) {
            // internos passam por internal() para serem registrados.
            return type == FileType.Internal ? internal(path)
                : this.delegate.getFileHandle(path, type);
        }

        @Override public String getLocalStoragePath() {
            return this.delegate.getLocalStoragePath();
        }

        @Override public FileHandle internal(final String path) {
            return new TracingFileHandle(
                this.delegate.internal(path)
            );
        }

        @Override public boolean isExternalStorageAvailable() {
            return this.delegate.isExternalStorageAvailable();
        }

        @Override public boolean isLocalStorageAvailable() {
            return this.delegate.isLocalStorageAvailable();
        }

        @Override public FileHandle local(final String path) {
            return this.delegate.local(path);
        }
    }
}
