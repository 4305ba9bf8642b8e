package it.ralnelio.cm.platform;

public class DongleOperationException extends Exception {

	private static final long serialVersionUID = 3110604456558201056L;

	/**
	 * @param code the non-zero code that the dongle driver returned
	 */
	public DongleOperationException(short code) {
		super("Dongle operation failed, code " + code);
	}
}
