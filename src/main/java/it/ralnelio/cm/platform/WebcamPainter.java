/*
 * Drives a camera preview inside an SWT canvas and grabs single snapshots. The constructor picks a
 * camera and view size and installs a background painter. start() runs CanvasUpdater on a new
 * thread; it opens the camera, removes the background and posts each frame to the UI thread as an
 * ImageDrawerTask until stop() sets its flag. On exit that thread restores the background, closes
 * the camera and reports terminated() to the WebcamPainterListener. snapshot() grabs a frame on
 * the calling thread and hands it to the same listener.
 */
package it.ralnelio.cm.platform;

import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.WebcamResolution;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.mihalis.opal.utils.SWTGraphicUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* SWT {@link Webcam} viewer.
*/
final class WebcamPainter {
    private static final Logger logger = LoggerFactory.getLogger(WebcamPainter.class);

    private static final int MARGIN = 5;
    private static final int LINE_WIDTH = 2;
    private final Shell shell;
    private final Canvas canvas;
    private Webcam webcam;
    private BgImagePainter bgImagePainter;
    private CanvasUpdater canvasUpdater;
    /**
     * Every call on it is null-checked, so with no listener the events are dropped.
     */
    private WebcamPainterListener listener;

    /**
     * Create webcam custom canvas.
     *
     * @param shell Main shell where web-cam image will be painted
     * @param canvas Canvas.
     * @param cameraName The name of the web-cam to be used
     * @param minPictureHeight The minimum view height looked for among the supported sizes
     * @throws WebcamNotFoundException When it isn't possible to get a {@link Webcam}
     * @throws WebcamException When something happened during the creation of {@link WebcamPainter} object
     */
    WebcamPainter(Shell shell, Canvas canvas, String cameraName, int minPictureHeight) throws WebcamNotFoundException, WebcamException {

        this.shell = shell;
        this.canvas = canvas;

        // Camera will be chosen using name
        chooseWebcam: {
            // The name must match exactly; a null, empty or unmatched name falls back to the
            // default camera.
            if (cameraName != null && !cameraName.isEmpty()) {
                for (Webcam w : AppContext.getWebcams()) {
                    if (w.getName().equals(cameraName)) {
                        webcam = w;
                        break chooseWebcam;
                    }
                }
            }
        }
        if (webcam == null) {
            logger.debug("Trying to get the default webcam.");
            webcam = Webcam.getDefault();
        }
        if (webcam == null) {
            throw new WebcamNotFoundException();
        }
        logger.debug("Using webcam {}.", webcam.getName());

        Dimension viewSize;
        final Dimension[] supportedSizes = webcam.getViewSizes();
        // The last listed size is the fallback when no size reaches minPictureHeight.
        if (supportedSizes.length > 0) {
            viewSize = supportedSizes[supportedSizes.length - 1];
        } else {
        throw new WebcamException("No supported sizes");
        }
        // Takes the first size in list order whose height is at least minPictureHeight. For
        // example, with heights 240, 480 and 720 and a limit of 320, 480 is chosen.
        for (Dimension d : supportedSizes) {
            if (d.height >= minPictureHeight) {
                viewSize = d;
                break;
            }
        }
        logger.debug("Using webcam resolution: {}x{}.", viewSize.width, viewSize.height);
        webcam.setViewSize(viewSize);

        Image bgImage;
        // Chooses the background by height against standard resolutions: a 720-pixel height is not
        // above XGA's 768 but is above SVGA's 600, so the SVGA image is used.
        if (viewSize.height > WebcamResolution.XGA.getSize().height) {
            bgImage = SWTGraphicUtil.createImageFromFile("resources/photo_xga.png");
        } else {
            if (viewSize.height > WebcamResolution.SVGA.getSize().height) {
                bgImage = SWTGraphicUtil.createImageFromFile("resources/photo_svga.png");
            } else {
                if (viewSize.height > WebcamResolution.VGA.getSize().height) {
                    bgImage = SWTGraphicUtil.createImageFromFile("resources/photo_vga.png");
                } else {
                    bgImage = SWTGraphicUtil.createImageFromFile("resources/photo_qvga.png");
                }
            }
        }
        bgImagePainter = new BgImagePainter(bgImage);
        canvas.addPaintListener(bgImagePainter);
        // The background image lives as long as the shell and is released when the shell is
        // disposed.
        shell.addDisposeListener(e -> {
            if (!bgImage.isDisposed()) {
                bgImage.dispose();
            }
        });

    }

    /**
     * @return {@link Webcam} canvas size
     */
    public Dimension getViewSize() {
        // The dialog uses this size as the canvas layout hint.
        return webcam.getViewSize();
    }

    /**
     * Listener getter.
     *
     * @return The listener associated to this {@link WebcamPainter}
     */
    public WebcamPainterListener getListener() {
        return listener;
    }

    /**
     * Listener setter.
     *
     * @param listener The listener to associate to this {@link WebcamPainter}
     */
    public void setListener(WebcamPainterListener listener) {
        this.listener = listener;
    }

    /**
     * Start the camera.
     */
    public void start() {
        logger.debug("Starting webcam.");
        // A second start() while an updater exists is ignored, so each painter runs at most one
        // grabbing thread.
        if (canvasUpdater != null) {
            logger.debug("Webcam already started.");
            return;
        }
        canvasUpdater = new CanvasUpdater();
        new Thread(canvasUpdater).start();
    }

    /**
     * Stop the camera.
     */
    public void stop() {
        logger.debug("Stopping webcam.");
        if (canvasUpdater == null) {
            logger.debug("Webcam not started.");
            return;
        }
        // Only sets the flag; the thread finishes its current frame, closes the camera and calls
        // terminated() itself. Clearing the field lets a later start() create a new updater.
        canvasUpdater.stop();
        canvasUpdater = null;
    }

    /**
    * Take a snapshot.
    *
    * @throws WebcamException if an error occurs
    */
    public void snapshot() throws WebcamException {
        logger.debug("Grabbing an image from webcam.");
        BufferedImage bufferedImage;
        try {
            // Runs on the caller's thread, the UI thread for the dialog, while the grabbing loop
            // keeps running. Any Throwable is wrapped so callers handle one checked type.
            bufferedImage = webcam.getImage();
        } catch (Throwable t) {
            throw new WebcamException("Grabbing error.", t);
        }
        // The camera gives no image before it is open.
        if (bufferedImage == null) {
            logger.debug("Image grabbed from webcam is null.");
            throw new WebcamException("No image from the webcam.");
        }
        if (listener != null) {
            listener.snapshot(bufferedImage);
        }
    }

    private class CanvasUpdater implements Runnable {
        // Set from the UI thread, read by the grabbing thread
        private volatile boolean stopRequested = false;

        private void stop() {
            stopRequested = true;
        }

        @Override
        public void run() {
            try {
                // Opening blocks this thread; if it throws, the outer catch reports grabbingError
                // and then terminated.
                webcam.open();
                logger.debug("Webcam opened.");
                // Live frames replace the background from here on; the background listener is
                // added back after the loop.
                shell.getDisplay().asyncExec(() ->
                canvas.removePaintListener(bgImagePainter));
                while (!stopRequested) {
                    BufferedImage bufferedImage;
                    try {
                        bufferedImage = webcam.getImage();
                    } catch (Throwable t) {
                        logger.error("Exception while getting image", t);
                        if (listener != null) {
                            listener.grabbingError(t);
                        }
                        break;
                    }
                    if (bufferedImage == null) {
                        logger.debug("Image is null.");
                        // A null frame is skipped and the loop asks again at once.
                        continue;
                    }
                    // Conversion stays on the grabbing thread, so only the drawing is queued to
                    // the UI thread.
                    ImageData imageData = SWTGraphicUtil.toImageData(bufferedImage);
                    if (shell.isDisposed()) {
                        break;
                    }
                    shell.getDisplay().asyncExec(new ImageDrawerTask(imageData));
                }
                // Once the shell is disposed no UI work is queued, but the camera is still closed
                // and terminated() still fires.
                if (!shell.isDisposed()) {
                    shell.getDisplay().asyncExec(() -> canvas.addPaintListener(bgImagePainter));
                }
                try {
                    webcam.close();
                } catch (Throwable t) {
                    logger.error("Exception while closing webcam.", t);
                }
                if (listener != null) {
                    listener.terminated();
                }
            } catch (Exception ex) {
                // Reached when the camera cannot be opened, for example when another program
                // holds it.
                logger.info("Unexpected error", ex);
                if (listener != null) {
                    listener.grabbingError(ex);
                    listener.terminated();
                }
            }
        }
    }

    private class ImageDrawerTask implements Runnable {

        private final ImageData imageData;

        ImageDrawerTask(ImageData imageData) {
            this.imageData = imageData;
        }

        @Override
        public void run() {
            // The task runs later on the UI thread, so the widgets may have been disposed since it
            // was queued.
            if (!shell.isDisposed() && !canvas.isDisposed()) {
                Image image = new Image(Display.getDefault(), imageData);
                int viewHeight = webcam.getViewSize().height;
                GC gc = new GC(canvas);
                // The outline is drawn in the canvas background colour.
                gc.setForeground(gc.getBackground());
                // Centres the frame: on a 700-wide canvas a 640-wide frame starts at x = 350 - 320
                // = 30.
                gc.drawImage(image, canvas.getBounds().width / 2 - image.getBounds().width / 2, canvas.getBounds().height / 2 - image.getBounds().height / 2);
                gc.setLineWidth(LINE_WIDTH);
                // Draws a square of side viewHeight minus MARGIN along the top. On a 640-wide
                // canvas with a height of 480, it starts at x = 5 + 80 = 85 and is 475 on each
                // side.
                gc.drawRectangle(MARGIN + (canvas.getBounds().width - viewHeight) / 2, 0, viewHeight - MARGIN, viewHeight - MARGIN);
                gc.dispose();
                // The image and GC are made and freed for every frame, since each holds native
                // resources.
                image.dispose();
            }
        }
    }

    private class BgImagePainter implements PaintListener {

        private final Image bgImage;

        BgImagePainter(Image bgImage) {
            this.bgImage = bgImage;
        }

        @Override
        public void paintControl(PaintEvent event) {
            if (bgImage != null) {
                // Centred like the live frames; shown before the camera opens and after it stops.
                event.gc.drawImage(bgImage,
                        canvas.getBounds().width / 2 - bgImage.getBounds().width / 2,
                        canvas.getBounds().height / 2 - bgImage.getBounds().height / 2);
            }
        }
    }
}
