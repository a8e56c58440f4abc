/*
 * Unchecked exception that carries an array of error records alongside the usual message and
 * cause; each record has a class name, a numeric code and a message. The four constructors mirror
 * those of RuntimeException and each stores the array as given. getErrorItems returns that same
 * array reference, which may be null.
 */
package vn.dralevia.android.tv.model;

public class TvListServiceException extends RuntimeException {
    private static final long serialVersionUID = -1000194538541616068L;
    private final ErrorItem[] items;

    public static class ErrorItem {
        public String className;
        public int code;
        public String message;
    }

    public TvListServiceException(ErrorItem[] items) {
        this.items = items;
    }

    public TvListServiceException(ErrorItem[] items, String message) {
        super(message);
        this.items = items;
    }

    public TvListServiceException(ErrorItem[] items, String message, Throwable cause) {
        super(message, cause);
        this.items = items;
    }

    public TvListServiceException(ErrorItem[] items, Throwable cause) {
        super(cause);
        this.items = items;
    }

    public ErrorItem[] getErrorItems() {
        return items;
    }
}
