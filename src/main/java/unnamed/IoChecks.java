package unnamed;

import java.io.IOException;

public final class IoChecks {

    /** Throws an IOException whose message is {@code what} followed by {@code value}. */
    public static void failIo(String what, Object value) throws IOException {
        // A null value is written as "null". A null prefix throws NullPointerException.
        throw new IOException(what.concat(value == null ? "null" : value.toString()));
    }
}
