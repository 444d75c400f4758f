/*
 * Shuts an executor down and blocks until it terminates. The first interrupt escalates to
 * shutdownNow, and the thread's interrupt flag is restored once waiting ends.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public abstract class ExecutorUtils {
	public static void shutdownAndAwait(ExecutorService executorService) {
		// The shared common pool is returned from at once and left running.
		if (executorService == ForkJoinPool.commonPool()) return;
		if (executorService.isTerminated()) return;
		executorService.shutdown();
		boolean interrupted = false;
		while (true) {
			try {
				if (executorService.awaitTermination(1, TimeUnit.DAYS)) break;
			} catch (InterruptedException e) {
				if (!interrupted) {
					interrupted = true;
					executorService.shutdownNow();
				}
			}
		}
		if (interrupted) Thread.currentThread().interrupt();
	}
}
