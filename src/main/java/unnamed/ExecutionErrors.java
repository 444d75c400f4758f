/*
 * Always throws RejectedExecutionException whose message joins the executor's and command's string
 * forms.
 */
package unnamed;

import java.util.concurrent.RejectedExecutionException;

public final class ExecutionErrors {
    public static void throwRejectedExecution(Object executor, Object command) {
        throw new RejectedExecutionException(executor + "" + command);
    }
}
