package it.ralnelio.cm.platform;

/**
* Webcam-related error.
*/
final class WebcamException extends Exception {
    private static final long serialVersionUID = 8993165309371669795L;

    /**
     * Used for a camera without view sizes or a grab that gives no image, or a failed grab with cause.
     */
    public WebcamException(String s) {
        super(s);
    }

    public WebcamException(String s, Throwable throwable) {
        super(s, throwable);
    }
}
