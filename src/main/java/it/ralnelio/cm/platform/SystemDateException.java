/*
 * Checked exception that adds nothing beyond its type and serial version.
 */
package it.ralnelio.cm.platform;

public class SystemDateException extends Exception {

	private static final long serialVersionUID = 4255182733127242978L;
}
