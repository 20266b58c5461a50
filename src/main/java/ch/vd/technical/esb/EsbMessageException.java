/*
 * Carries an ESB failure together with an ErrorType and an error code, so a caller can tell a
 * security refusal from other errors. The HttpResponse constructor reads three reply headers, and
 * the other two constructors take the values directly.
 */
package ch.vd.technical.esb;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class EsbMessageException extends Exception {

	private static final long serialVersionUID = 1L;

	private final ErrorType errorType;
	private final String errorCode;

	public EsbMessageException(String message) {
		// A plain message gets no cause, type UNKNOWN and no code.
		this(message, null, ErrorType.UNKNOWN, null);
	}

	public EsbMessageException(String message, Throwable cause, ErrorType errorType, String errorCode) {
		super(message, cause);
		this.errorType = errorType;
		this.errorCode = errorCode;
	}

	/**
	 * Built from the exceptionMessage, errorType and errorCode headers of an ESB reply; the status
	 * line stands in for an absent header.
	 */
	public EsbMessageException(HttpResponse httpResponse, Throwable cause) {
		// ErrorType.valueOf throws IllegalArgumentException when the errorType header holds a name
		// that is not in ErrorType. For example, a bare 500 reply with no ESB headers gives the
		// status line as its message, UNKNOWN as its type and "500" as its code.
		this(header(httpResponse, "exceptionMessage", httpResponse.getStatusLine().toString()), cause,
				ErrorType.valueOf(header(httpResponse, "errorType", ErrorType.UNKNOWN.name())),
				header(httpResponse, "errorCode", String.valueOf(httpResponse.getStatusLine().getStatusCode())));
	}

	private static String header(HttpResponse httpResponse, String name, String defaultValue) {
		Header header = httpResponse.getFirstHeader(name);
		return header == null ? defaultValue : header.getValue();
	}

	public ErrorType getErrorType() {
		return errorType;
	}

	public String getErrorCode() {
		return errorCode;
	}

}
