package it.ralnelio.cm.platform;

/**
* Webcam-related error.
*/
final class WebcamNotFoundException extends Exception {
    /**
     * Thrown when neither the named webcam nor a default one exists.
     */
    private static final long serialVersionUID = 300821006828924050L;
}
