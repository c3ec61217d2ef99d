package nl.zenvaro.securityfilter.OTP.exceptions;

/**
 * Exception to signal that an invalid key has been encountered.
 */
public class InvalidKeyException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * The message is passed unchanged to Exception and is what getMessage() returns.
	 */
	public InvalidKeyException(String message){
		super(message);
	}
}
