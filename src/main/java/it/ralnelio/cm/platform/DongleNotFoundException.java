package it.ralnelio.cm.platform;

public class DongleNotFoundException extends Exception {

	private static final long serialVersionUID = 5550725167726110080L;

	/**
	 * @param code the non-zero code that the dongle driver returned
	 */
	public DongleNotFoundException(short code) {
		super("Dongle not found, code " + code);
	}
}
