package unnamed;

import java.io.IOException;

public interface Interceptor {
    /**
     * May return null, as NONE always does, so callers must handle a null result.
     */
    Response intercept(Request request) throws IOException;

    /**
     * An {@link Interceptor} that always returns null.
     */
    Interceptor NONE = new Interceptor() {
        @Override
        public Response intercept(Request request) {
            return null;
        }
    };
}
