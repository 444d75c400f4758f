/*
 * Mirrors console output into a capped in-memory line history and writes a text report for each
 * distinct uncaught exception. `install` swaps `System.out` and `System.err` for tees that feed
 * every byte to `appendChar` and then forward it, and sets a default handler that calls
 * `writeReport`. Reports hold a header, `context`, the stack trace and the buffered lines.
 * `listReports`, `readTruncated` and `markSent` then find, read and retire `erro-*.txt` files in
 * `crashDir`. The line history and the set of seen traces are shared state, touched only under the
 * class lock.
 */
package unnamed;

import com.bravobex.game.net.Network;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the last console lines and, for each distinct uncaught exception, writes a report with them to `erro-*.txt` in the crash folder.
 */
public abstract class CrashLogger {

	private static final int MAX_LINES = 400;
	/**
	 * Characters past this length are dropped until the next newline, so a 2500-char line keeps
	 * its first 2000.
	 */
	private static final int MAX_LINE_LENGTH = 2000;

	private static final ArrayDeque<String> recentLines = new ArrayDeque<>();
	private static final StringBuilder lineBuffer = new StringBuilder();
	/**
	 * Holds full trace text for the life of the process, so it grows with each distinct error.
	 */
	private static final Set<String> seenErrors = new HashSet<>();
	private static boolean installed;
	private static File crashDir = new File("crash");

	/** Optional breadcrumb included in reports. */
	public static volatile String context = "";

	/**
	 * Called by the console tees for every character of console output.
	 */
	static void onConsoleChar(int c) {
		appendChar(c);
	}

	/**
	 * A newline moves the buffer into the history, evicting the oldest line at 400. A `\r` is
	 * dropped so CRLF and LF output store the same lines.
	 */
	private static synchronized void appendChar(int c) {
		if (c == '\n') {
			if (recentLines.size() >= MAX_LINES) {
				recentLines.removeFirst();
			}
			recentLines.addLast(lineBuffer.toString());
			lineBuffer.setLength(0);
		} else if (c != '\r' && lineBuffer.length() < MAX_LINE_LENGTH) {
			lineBuffer.append((char) c);
		}
	}

	/**
	 * Installs the tees and the default uncaught handler. Safe to call more than once.
	 */
	public static synchronized void install(File dir) {
		if (installed) {
			return;
		}
		installed = true;
		crashDir = dir;
		// Each tee wraps the stream current before this call, and autoflush is on.
		System.setOut(new PrintStream(new ConsoleTee(System.out), true));
		System.setErr(new PrintStream(new ConsoleTee(System.err), true));
		// Captured before our handler replaces it, so game-thread errors can still reach it.
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
			// The report is written before the previous handler runs.
			writeReport("thread " + thread.getName(), error);
			// only game threads are passed on to the previous handler
			if (isGameThread(thread)) {
				if (previous != null) {
					previous.uncaughtException(thread, error);
				} else {
					error.printStackTrace();
				}
			} else {
				error.printStackTrace();
			}
		});
	}

	/**
	 * Only a thread named exactly `main` or one starting with `GLThread` counts.
	 */
	private static boolean isGameThread(Thread thread) {
		String name = thread.getName();
		return name.equals("main") || name.startsWith("GLThread");
	}

	/**
	 * Renames a report to `enviado-*.txt`, deleting it when the rename fails.
	 */
	public static synchronized void markSent(File report) {
		File sent = new File(report.getParentFile(), report.getName().replaceFirst("^erro-", "enviado-"));
		if (!report.renameTo(sent)) {
			report.delete();
		}
	}

	/**
	 * Reads a report capping it at `maxChars`. Null when unreadable.
	 */
	public static String readTruncated(File report, int maxChars) {
		try {
			String content = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
			// With maxChars 10 and a 25-char file, this returns the first 10 chars plus the
			// marker, so the result can exceed maxChars.
			return content.length() > maxChars ? content.substring(0, maxChars) + "\n[...cortado]" : content;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Writes a report for `error`. Returns the file, or null when the exception was already reported or writing failed.
	 */
	public static File writeReport(String where, Throwable error) {
		// Built outside the lock; the dedupe key is only this text, so the same trace from another
		// thread name still counts as seen.
		String trace = stackTraceOf(error);
		String content;
		synchronized (CrashLogger.class) {
			// each distinct stack trace is reported once
			if (!seenErrors.add(trace)) {
				return null;
			}
			StringBuilder report = new StringBuilder();
			report.append("Gang War Mafia - erro em ").append(where).append('\n');
			report.append("Quando: ").append(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date())).append('\n');
			report.append("Thread: ").append(Thread.currentThread().getName()).append('\n');
			report.append("Protocolo: ").append(Network.PROTOCOL_VERSION).append('\n');
			report.append("Sistema: ").append(System.getProperty("os.name")).append(' ').append(System.getProperty("os.version"));
			report.append(" | Java ").append(System.getProperty("java.version"));
			// Shifting by 20 turns bytes into whole MB, rounding down.
			report.append(" | memoria livre ").append(Runtime.getRuntime().freeMemory() >> 20);
			report.append(" MB de ").append(Runtime.getRuntime().maxMemory() >> 20).append(" MB\n");
			report.append("Contexto: ").append(context).append("\n\n");
			report.append(trace);
			report.append("\n--- ultimas linhas do console ---\n");
			for (String line : recentLines) {
				report.append(line).append('\n');
			}
			// Includes a trailing partial line that has no newline yet.
			if (lineBuffer.length() > 0) {
				report.append(lineBuffer).append('\n');
			}
			content = report.toString();
		}
		try {
			crashDir.mkdirs();
			File file = new File(crashDir, "erro-" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".txt");
			// Picks a free name: `erro-T.txt`, then `erro-T_2.txt`, then `erro-T_3.txt`. The regex
			// replaces any earlier `_N` suffix rather than stacking them.
			for (int i = 2; file.exists(); i++) {
				file = new File(crashDir, file.getName().replaceFirst("(_\\d+)?\\.txt$", "_" + i + ".txt"));
			}
			try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
				out.write(content);
			}
			return file;
		} catch (Exception ex) {
			// The trace is already in `seenErrors`, so a failed write is not retried for it.
			return null;
		}
	}

	private static String stackTraceOf(Throwable error) {
		java.io.StringWriter sw = new java.io.StringWriter();
		error.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * Lists pending reports, newest first.
	 */
	public static synchronized java.util.List<File> listReports(int max) {
		java.util.List<File> reports = new java.util.ArrayList<>();
		File[] files = crashDir.listFiles((dir, name) -> name.startsWith("erro-") && name.endsWith(".txt"));
		// `listFiles` returns null when the folder is missing or unreadable.
		if (files == null) {
			return reports;
		}
		java.util.Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
		for (File file : files) {
			// A `max` of zero or less yields an empty list.
			if (reports.size() < max) {
				reports.add(file);
			}
		}
		return reports;
	}

	private static final class ConsoleTee extends OutputStream {

		private final OutputStream target;

		ConsoleTee(OutputStream target) {
			this.target = target;
		}

		@Override
		public void write(int b) {
			// Masking gives 0..255, and each byte is recorded as one char before forwarding.
			onConsoleChar(b & 0xFF);
			try {
				target.write(b);
			} catch (Exception ex) {
			}
		}

		@Override
		public void write(byte[] array, int offset, int length) {
			for (int i = 0; i < length; i++) {
				onConsoleChar(array[offset + i] & 0xFF);
			}
			try {
				// Failures of the wrapped stream are swallowed, so console writes never throw from
				// here.
				target.write(array, offset, length);
			} catch (Exception ex) {
			}
		}

		@Override
		public void flush() {
			try {
				target.flush();
			} catch (Exception ex) {
			}
		}
	}
}
