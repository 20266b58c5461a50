package ch.vd.technical.esb;

/**
 * Kind of an error, as the ESB names it in its errorType header.
 */
public enum ErrorType {
	UNKNOWN,
	SECURITY
}
