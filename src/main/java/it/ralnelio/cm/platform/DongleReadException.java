package it.ralnelio.cm.platform;

public class DongleReadException extends Exception {

	private static final long serialVersionUID = 8750079702870726565L;

	/**
	 * @param address the dongle memory address that could not be read
	 * @param code the non-zero code that the dongle driver returned
	 */
	public DongleReadException(short address, short code) {
		super("Dongle read error code " + code + " at address " + address);
	}
}
