package it.ralnelio.cm.platform;

public class DongleCloseException extends Exception {

	private static final long serialVersionUID = -7589446144366827015L;

	/**
	 * @param code the non-zero code that the dongle driver returned
	 */
	public DongleCloseException(short code) {
		super("Dongle close failed, code " + code);
	}
}
