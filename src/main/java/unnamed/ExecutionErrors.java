package unnamed;

import java.util.concurrent.RejectedExecutionException;

public final class ExecutionErrors {
    public static void throwRejectedExecution(Object executor, Object command) {
        // Joined with no separator; a null part appears as "null".
        String message = executor + "" + command;
        throw new RejectedExecutionException(message);
    }
}
