package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Prepara os WAV de audio: decodifica o ADPCM da Microsoft (formato 2) em PCM 16 bits, opcionalmente reduz
 *  estereo a mono e, se houver pasta de cache, grava o resultado nela para reaproveitar nas proximas vezes.
 *  Se o disco falhar, devolve a copia em memoria. Chunks entre o fmt e o data (LIST/JUNK) sao pulados. */
public abstract class AudioCache {
    /** Diretorio do cache de audio. Null desliga o cache. */
    public static File cacheDir;

    /** Como {@link #loadAudio} com single = false. */
    public static FileHandle load(FileHandle source) {
        return loadAudio(source, false);
    }

    /** Devolve o audio pronto para tocar. Com cache, grava o PCM no cache; single usa um unico arquivo
     *  ({@code musica_atual.wav}), regravado quando a fonte muda. Sem cache, decodifica o ADPCM em memoria;
     *  outros formatos voltam como estao. */
    public static FileHandle loadAudio(FileHandle source, boolean single) {
        if (cacheDir != null) return cacheHandle(source, single, false);
        ByteBuffer buf = ByteBuffer.wrap(source.readBytes()).order(ByteOrder.LITTLE_ENDIAN);
        int fmt = findChunk(buf, "fmt ");
        // The format tag at fmt + 8 is 2 for Microsoft ADPCM. Any other format, or a file with no
        // fmt chunk, is returned untouched.
        if (fmt < 0 || buf.getShort(fmt + 8) != 2) return source; // nao e' ADPCM: toca direto
        return new BytesFileHandle(source.name(), decodeAdpcm(buf, fmt));
    }

    /** Como {@link #load}, mas reduzindo o audio estereo a mono. */
    public static FileHandle loadMono(FileHandle source) {
        if (cacheDir != null) return cacheHandle(source, false, true);
        return new BytesFileHandle(source.name(), stereoToMono(readPcm(source)));
    }

    /** Numero de canais do WAV, lido do cabecalho (1 se nao achar o fmt ou nao conseguir ler). */
    public static int channelCount(FileHandle source) {
        try (InputStream in = source.read()) {
            byte[] header = new byte[512];
            // read() returns -1 at end of stream, so the max turns an empty file into an empty
            // buffer. Only the first 512 bytes are searched, so a fmt chunk that starts later
            // gives 1.
            ByteBuffer buf = ByteBuffer.wrap(header, 0, Math.max(0, in.read(header))).order(ByteOrder.LITTLE_ENDIAN);
            int fmt = findChunk(buf, "fmt ");
            // If the fmt header is cut off by the 512-byte window, getShort throws and the catch
            // returns 1.
            return fmt < 0 ? 1 : buf.getShort(fmt + 10);
        } catch (Exception e) {
            return 1;
        }
    }

    /** Os bytes do WAV, com o ADPCM decodificado para PCM 16 bits. */
    private static byte[] readPcm(FileHandle source) {
        byte[] bytes = source.readBytes();
        ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int fmt = findChunk(buf, "fmt ");
        return fmt >= 0 && buf.getShort(fmt + 8) == 2 ? decodeAdpcm(buf, fmt) : bytes;
    }

    /** Reduz o PCM 16 bits estereo a mono, com a media (E + D) / 2 por frame.
     *  Outros formatos passam intactos. */
    static byte[] stereoToMono(byte[] wav) {
        ByteBuffer in = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int fmtAt = findChunk(in, "fmt ");
        int dataAt = findChunk(in, "data");
        if (fmtAt < 0 || dataAt < 0
                || in.getShort(fmtAt + 8) != 1 || in.getShort(fmtAt + 10) != 2 // PCM estereo
                || in.getShort(fmtAt + 22) != 16) return wav;
        int rate = in.getInt(fmtAt + 12);
        // The declared data size is clamped to the bytes actually present, then split into 4-byte
        // stereo frames. For example, if 10000 bytes are declared but 8000 remain, that gives 2000
        // frames and 4000 output bytes.
        int pairs = Math.min(in.getInt(dataAt + 4), in.limit() - dataAt - 8) / 4;
        // 44 = 12 (RIFF header) + 24 (fmt chunk) + 8 (data header).
        ByteBuffer out = ByteBuffer.allocate(44 + pairs * 2).order(ByteOrder.LITTLE_ENDIAN);
        out.put("RIFF".getBytes()).putInt(36 + pairs * 2).put("WAVE".getBytes());
        // The mono 16-bit header uses byte rate = rate * 2 and block align = 2.
        out.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate)
                .putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        out.put("data".getBytes()).putInt(pairs * 2);
        int src = dataAt + 8;
        // The sum of two shorts fits in an int, and dividing by 2 brings it back into short range,
        // truncating toward zero.
        for (int i = 0; i < pairs; i++, src += 4)
            out.putShort((short) ((in.getShort(src) + in.getShort(src + 2)) / 2));
        return out.array();
    }

    /** Grava o audio (na forma pedida) no cache e devolve o arquivo, reaproveitado nas proximas chamadas.
     *  Se o disco falhar, devolve a copia em memoria. */
    private static FileHandle cacheHandle(FileHandle source, boolean single, boolean mono) {
        // Backslashes become slashes, so subfolders of the source become subfolders in the cache.
        File cached = single ? new File(cacheDir, "musica_atual.wav")
                : new File(cacheDir, (mono ? "sons_mono/" : "sons/") + source.path().replace('\\', '/'));
        File stamp = new File(cached.getPath() + ".fonte");
        // "caminho|tamanho" identifica a fonte do arquivo unico: se ela mudar, o arquivo e' regravado.
        String id = source.path() + "|" + source.length();
        try {
            if (cached.isFile() && (!single || id.equals(readText(stamp)))) {
                // Ja gravado antes; abre direto do disco.
                return Gdx.files.absolute(cached.getPath());
            }
            byte[] wav = mono ? stereoToMono(readPcm(source)) : readPcm(source);
            File parent = cached.getParentFile();
            if (parent != null) parent.mkdirs();
            // Writing to .tmp and then renaming means an interrupted write never leaves a
            // truncated file under the final name.
            File tmp = new File(cached.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) { out.write(wav); }
            // The target is removed first because File.renameTo may not replace an existing file.
            if (cached.exists() && !cached.delete()) throw new IOException("nao apagou " + cached);
            if (!tmp.renameTo(cached)) throw new IOException("nao renomeou " + tmp);
            // The stamp is written after the rename. If it fails, the next call sees no matching
            // stamp and rewrites the file.
            if (single) try (FileOutputStream out = new FileOutputStream(stamp)) { out.write(id.getBytes(StandardCharsets.UTF_8)); }
            return Gdx.files.absolute(cached.getPath());
        } catch (IOException e) {
            Gdx.app.error("AudioFiles", "cache de audio: " + e.getMessage());
            // Fallback em memoria.
            String name = source.name();
            // This fallback decodes the source again from scratch.
            byte[] bytes = readPcm(source);
            if (mono) bytes = stereoToMono(bytes);
            return new BytesFileHandle(name, bytes);
        }
    }

    /** FileHandle sobre bytes em memoria. */
    private static class BytesFileHandle extends FileHandle {
        private final byte[] data;

        BytesFileHandle(String name, byte[] data) {
            // The file name is only used for the name. exists, length, read and readBytes are all
            // overridden, so nothing is read from disk.
            super(new File(name), com.badlogic.gdx.Files.FileType.Absolute);
            this.data = data;
        }

        @Override public boolean exists() {
            return true;
        }

        @Override public long length() {
            return data.length;
        }

        @Override public InputStream read() {
            return new ByteArrayInputStream(data);
        }

        @Override public byte[] readBytes() {
            // This returns the internal array itself, not a copy.
            return data;
        }
    }

    /** O conteudo de um arquivo texto pequeno (o carimbo da fonte), ou null se nao puder ler. */
    private static String readText(File file) {
        if (!file.isFile()) return null;
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Posicao do primeiro chunk com o id dado (procurando a partir do byte 12), ou -1. */
    private static int findChunk(ByteBuffer buf, String id) {
        // The search starts at 12, skipping "RIFF", the total size and "WAVE".
        for (int pos = 12; pos + 8 <= buf.limit(); ) {
            if (buf.get(pos) == id.charAt(0) && buf.get(pos + 1) == id.charAt(1)
                    && buf.get(pos + 2) == id.charAt(2) && buf.get(pos + 3) == id.charAt(3)) return pos;
            // RIFF chunks are padded to an even length. For example, size 5 advances 8 + 6 = 14
            // bytes.
            pos += 8 + ((buf.getInt(pos + 4) + 1) & ~1); // tamanho do chunk, arredondado para par
        }
        return -1;
    }

    /** Fatores de adaptacao do degrau, indexados pelo nibble. */
    private static final int[] ADPCM_STEP_TABLE =
            {230, 230, 230, 230, 307, 409, 512, 614, 768, 614, 512, 409, 307, 230, 230, 230};

    /** Converte o WAV ADPCM da Microsoft (formato 2) em WAV PCM 16 bits, com a mesma taxa e os mesmos canais. */
    static byte[] decodeAdpcm(ByteBuffer in, int fmt) {
        int channels = in.getShort(fmt + 10), rate = in.getInt(fmt + 12);
        // These 16-bit fields are read as unsigned.
        int blockSize = in.getShort(fmt + 20) & 0xFFFF;
        int spb = in.getShort(fmt + 26) & 0xFFFF;      // amostras por canal em cada bloco
        int coefs = in.getShort(fmt + 28) & 0xFFFF;
        int[] coef1 = new int[coefs], coef2 = new int[coefs];
        for (int i = 0; i < coefs; i++) {
            coef1[i] = in.getShort(fmt + 30 + i * 4);
            coef2[i] = in.getShort(fmt + 32 + i * 4);
        }
        int data = findChunk(in, "data");
        int dataLen = Math.min(in.getInt(data + 4), in.limit() - data - 8), blocks = data + 8;
        // This rounds up, so a partial last block counts. For example, 2100 bytes with blockSize
        // 1024 gives 3 blocks.
        int blockCount = (dataLen + blockSize - 1) / blockSize;

        // Decodifica tudo em int16...
        short[] pcm = new short[blockCount * spb * channels];
        // out counts the samples actually decoded, which can be fewer than pcm.length when blocks
        // are short or skipped.
        int out = 0;
        int[] cf = new int[channels], delta = new int[channels], s1 = new int[channels], s2 = new int[channels];
        for (int b = 0; b < blockCount; b++) {
            int p = blocks + b * blockSize, end = Math.min(p + blockSize, blocks + dataLen);
            // Each block header takes 7 bytes per channel: predictor index (1), delta (2), sample1
            // (2), sample2 (2).
            if (end - p < 7 * channels) break; // bloco incompleto no fim do chunk: acabou
            // The predictor index is clamped so an out-of-range byte stays within the coefficient
            // tables.
            for (int c = 0; c < channels; c++) cf[c] = Math.min(in.get(p++) & 0xFF, coefs - 1);
            for (int c = 0; c < channels; c++) { delta[c] = in.getShort(p); p += 2; }
            for (int c = 0; c < channels; c++) { s1[c] = in.getShort(p); p += 2; }
            for (int c = 0; c < channels; c++) { s2[c] = in.getShort(p); p += 2; }
            // The header samples are emitted oldest first, one per channel, before any nibble
            // samples.
            for (int c = 0; c < channels; c++) pcm[out++] = (short) s2[c]; // primeira (mais antiga)...
            for (int c = 0; c < channels; c++) pcm[out++] = (short) s1[c]; // ...depois a segunda
            int c = 0;
            for (; p < end; p++) {
                int byteValue = in.get(p) & 0xFF;
                // The high nibble is decoded before the low nibble.
                for (int nibble : new int[]{byteValue >> 4, byteValue & 0xF}) {
                    // This is a signed 4-bit value: 8..15 become -8..-1.
                    int diff = nibble >= 8 ? nibble - 16 : nibble;
                    // The coefficients are scaled by 256, hence the >> 8. For example, s1 = 1000,
                    // coef1 = 256, s2 = 0, nibble 2, delta 16 gives 1000 + 32 = 1032.
                    int predicted = (s1[c] * coef1[cf[c]] + s2[c] * coef2[cf[c]] >> 8) + diff * delta[c];
                    int sample = Math.max(-32768, Math.min(32767, predicted));
                    s2[c] = s1[c];
                    s1[c] = sample;
                    // The step adapts by table/256 and never drops below 16. For example, delta
                    // 100 with nibble 7 gives 614 * 100 >> 8 = 239.
                    delta[c] = Math.max(16, (ADPCM_STEP_TABLE[nibble] * delta[c] >> 8));
                    pcm[out++] = (short) sample;
                    // Successive nibbles rotate through the channels, producing interleaved
                    // output.
                    if (++c == channels) c = 0;
                }
            }
        }

        // ...e reemite como WAV 16 bits, na mesma taxa e com os mesmos canais.
        int dataBytes = out * 2;
        // Only the out decoded samples are written, so the data size matches what was actually
        // decoded.
        ByteBuffer wav = ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVE".getBytes());
        // Byte rate = rate * channels * 2, and block align = channels * 2.
        wav.put("fmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(rate)
                .putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        wav.put("data".getBytes()).putInt(dataBytes);
        for (int i = 0; i < out; i++) wav.putShort(pcm[i]);
        return wav.array();
    }
}
