/*
 * Raised when neither the named camera nor a default camera exists.
 */
package it.ralnelio.cm.platform;

final class WebcamNotFoundException extends Exception {
    private static final long serialVersionUID = 300821006828924050L;
}
