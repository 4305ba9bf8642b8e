package it.ralnelio.cm.platform;

/**
 * Receives every failure that a DongleHelper reader catches.
 */
public interface DongleErrorHandler {

	void handleException(Exception ex);
}
