package it.ralnelio.cm.platform;

import java.awt.image.BufferedImage;

/**
* Web-cam listener.
*/
interface WebcamPainterListener {

    /**
     * Snapshot.
     *
     * @param bufferedImage The generated picture
     */
    void snapshot(BufferedImage bufferedImage);

    /**
     * Called when camera grabbing is terminated.
     */
    void terminated();

    /**
     * Called when an error occurs during picture grabbing.
     *
     * @param t The reported error.
     */
    void grabbingError(Throwable t);

}
