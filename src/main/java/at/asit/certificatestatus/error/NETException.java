package at.asit.certificatestatus.error;

/**
 * Exception with a message.
 * 
 */
public class NETException extends Exception {

	/**
	 * serial version uid.
	 */
	private static final long serialVersionUID = -1668115192240427659L;

	/**
	 * Constructor.
	 * @param string the exception message.
	 */
	public NETException(String string) {
		// Carries only a message; there is no cause or extra field.
		super(string);		
	}

}
