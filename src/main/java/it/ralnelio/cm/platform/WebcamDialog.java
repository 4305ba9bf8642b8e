/*
 * Shows a live camera preview and returns the name obtained by uploading one snapshot. open()
 * calls createContents, which builds a WebcamPainter for the named camera, registers a listener
 * and starts the grabbing thread. It then runs the event loop until the shell is disposed. The
 * button grabs a frame, which the listener scales and uploads, and then closes the shell. The
 * Close listener stops the painter, whose thread later calls terminated() to dispose the widgets
 * and stop camera discovery.
 */
package it.ralnelio.cm.platform;

import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.WebcamDiscoveryService;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.mihalis.opal.utils.SWTGraphicUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* Webcam dialog.
*/
public final class WebcamDialog extends Dialog {
    private static final Logger logger = LoggerFactory.getLogger(WebcamDialog.class);

    private Shell shell;
    private final Image icon;
    private WebcamPainter painter;
    private final String webcamName;
    private final String webResourceUrl;
    /**
     * Set only from what uploadImageTo returns in the snapshot listener; it stays empty when no
     * upload happens.
     */
    private String snapshotName;

    public WebcamDialog(Shell parent, Image systemIcon, String cameraName, String path) {
        super(parent);
        icon = systemIcon;
        webcamName = cameraName;
        webResourceUrl = path;
        snapshotName = "";
    }

    /**
     * Interrupts the first thread whose name contains "AWT-Shutdown", then stops the camera
     * library's discovery service if one exists.
     */
    private static void shutdownWebcams() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().contains("AWT-Shutdown")) {
                t.interrupt();
                break;
            }
        }
        final WebcamDiscoveryService discovery = Webcam.getDiscoveryServiceRef();
        if (discovery != null) {
            discovery.stop();
        }
    }

    /**
     * Any failure while building the shell shows an error box and returns the current name at
     * once. Examples are no camera, no view sizes, or a non-numeric "webcam.snapshot.size".
     */
    public String open() {
        try {
            createContents();
        } catch (Exception ex) {
            logger.warn("Webcam error.", ex);
            showError("webcam.error");
            if (shell != null) {
                shell.close();
            }
            return snapshotName;
        }
        // Closing by button or window control stops the grabbing loop; the painter then closes the
        // camera and reports terminated().
        shell.addListener(SWT.Close, e -> {
            if (painter != null) {
                painter.stop();
            }
        });
        shell.pack();
        shell.open();
        final Display display = getParent().getDisplay();
        // Blocks until the shell is disposed, after the button closes it or in terminated().
        while (!shell.isDisposed()) {
            if (display != null) {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            }
        }
        return snapshotName;
    }

    private void createContents() throws WebcamNotFoundException, WebcamException {
        shell = new Shell(getParent());
        shell.setText(PlatformUtil.getString("webcam.title"));
        shell.setImage(icon);
        shell.setMinimumSize(new Point(320, 320));
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        shell.setLayout(gridLayout);

        // The same number is the minimum preview height given to the painter and the square side
        // that larger snapshots are scaled to.
        final int pictureSize = Integer.parseInt(PlatformUtil.getString("webcam.snapshot.size"));
        Canvas canvas = new Canvas(shell, SWT.NONE);
        painter = new WebcamPainter(shell, canvas, webcamName, pictureSize);
        Dimension viewSize = painter.getViewSize();

        final Image cameraImage = SWTGraphicUtil.createDpiAwareImageFromFile("resources/camera.png");
        painter.setListener(new WebcamPainterListener() {
            @Override
            public void snapshot(BufferedImage bufferedImage) {
                // Runs on the UI thread inside painter.snapshot(), called by the button. With a
                // size of 256, a 640x480 frame exceeds it and is scaled to a square before the PNG
                // upload. Nothing is uploaded without a URL.
                if (webResourceUrl != null && !webResourceUrl.isEmpty()) {
                    if (bufferedImage.getWidth() > pictureSize || bufferedImage.getHeight() > pictureSize) {
                        bufferedImage = PlatformUtil.toScaledSquare(bufferedImage, pictureSize);
                    }
                    snapshotName = PlatformUtil.uploadImageTo(webResourceUrl, bufferedImage, "png");
                }
            }

            @Override
            public void terminated() {
                // Called on the grabbing thread, so the widgets are disposed on the UI thread.
                Display.getDefault().asyncExec(() -> {
                    canvas.dispose();
                    cameraImage.dispose();
                    shell.dispose();
                });
                // Runs right away on the grabbing thread, without waiting for the queued disposal.
                shutdownWebcams();
            }

            @Override
            public void grabbingError(Throwable t) {
                // The error box opens on the UI thread and this call returns once it is closed. The
                // painter then closes the camera and calls terminated().
                Display.getDefault().syncExec(() ->
                showError("webcam.snapshot.error", t.getLocalizedMessage()));
            }

        });

        GridData gridData = new GridData(GridData.FILL_BOTH);
        // The canvas asks for exactly the view size the painter chose.
        gridData.widthHint = viewSize.width;
        gridData.heightHint = viewSize.height;
        canvas.setLayoutData(gridData);
        gridData = new GridData();
        gridData.horizontalAlignment = GridData.CENTER;
        final Button snapshotButton = new Button(shell, SWT.PUSH);
        snapshotButton.setLayoutData(gridData);
        snapshotButton.setImage(cameraImage);
        snapshotButton.setText(PlatformUtil.getString("webcam.snapshot"));
        snapshotButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                try {
                    // The grab and upload finish before shell.close(), so snapshotName is set when
                    // the event loop ends. The shell closes even after a grab error.
                    painter.snapshot();
                } catch (WebcamException e1) {
                    showError("webcam.snapshot.error", e1.getLocalizedMessage());
                }
                shell.close();
            }
        });

        painter.start();
    }

    /**
     * Parents the box on the dialog shell if it exists, else the active shell, else a new shell,
     * so errors raised before createContents builds the shell can still be shown.
     */
    private void showError(String msgKey, final Object... params) {
        Shell parent = shell;
        if (parent == null) {
            parent = Display.getDefault().getActiveShell();
            if (parent == null) {
                parent = new Shell(Display.getDefault());
            }
        }
        MessageBox dialog = new MessageBox(parent, SWT.ICON_ERROR | SWT.OK);
        dialog.setText(PlatformUtil.getString("webcam.errorBox.title"));
        dialog.setMessage(PlatformUtil.getString(msgKey, params));
        dialog.open();
    }

}
