/*
 * Unchecked exception for parse failures; it can be built empty, with a cause, or with a message
 * and cause.
 */
package unnamed;

@SuppressWarnings("serial")
public final class ParseFailureException extends RuntimeException {

	public ParseFailureException() {
		super();
	}

	public ParseFailureException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ParseFailureException(Throwable throwable) {
		super(throwable);
	}

}
