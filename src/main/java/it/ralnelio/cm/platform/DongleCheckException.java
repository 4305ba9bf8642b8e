package it.ralnelio.cm.platform;

/**
 * A value differs from the one set by DongleHelper.setInitialValues.
 */
public class DongleCheckException extends Exception {

	private static final long serialVersionUID = 8150533448354114334L;
}
