package it.ralnelio.cm.platform;

public class DongleOpenException extends Exception {

	private static final long serialVersionUID = -460360662851382040L;

	/**
	 * @param code the non-zero code that the dongle driver returned
	 */
	public DongleOpenException(short code) {
		super("Dongle open failed, code " + code);
	}
}
