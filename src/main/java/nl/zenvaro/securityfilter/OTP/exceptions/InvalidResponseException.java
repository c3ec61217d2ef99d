package nl.zenvaro.securityfilter.OTP.exceptions;

/**
 * Exception to signal that an invalid response has been found.
 */
public class InvalidResponseException extends Exception {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The message is passed unchanged to Exception and is what getMessage() returns.
	 */
	public InvalidResponseException(String message){
		super(message);
	}
}
