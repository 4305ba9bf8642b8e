package org.mihalis.opal.utils;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageDataProvider;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;

/**
 * Stand-in for the Opal widget library's graphic helpers, which no package registry here serves.
 * It holds only the members that the platform library calls, written from those calls.
 */
public final class SWTGraphicUtil {

	private SWTGraphicUtil() {
	}

	/**
	 * Copies an AWT image pixel for pixel, alpha included, into 24-bit RGB image data.
	 */
	public static ImageData toImageData(BufferedImage image) {
		int width = image.getWidth();
		int height = image.getHeight();
		ImageData data = new ImageData(width, height, 24, new PaletteData(0xFF0000, 0x00FF00, 0x0000FF));
		boolean hasAlpha = image.getColorModel().hasAlpha();
		int[] row = new int[width];
		byte[] alphas = new byte[width];
		for (int y = 0; y < height; y++) {
			image.getRGB(0, y, width, 1, row, 0, width);
			data.setPixels(0, y, width, row, 0);
			if (hasAlpha) {
				for (int x = 0; x < width; x++) {
					alphas[x] = (byte) (row[x] >>> 24);
				}
				data.setAlphas(0, y, width, alphas, 0);
			}
		}
		return data;
	}

	/**
	 * Turns image data a quarter turn: clockwise for SWT.RIGHT, else anticlockwise.
	 */
	public static ImageData rotate(ImageData source, int direction) {
		ImageData result = new ImageData(source.height, source.width, source.depth, source.palette);
		boolean hasAlpha = source.alphaData != null;
		int[] row = new int[source.width];
		for (int y = 0; y < source.height; y++) {
			source.getPixels(0, y, source.width, row, 0);
			for (int x = 0; x < source.width; x++) {
				int destX = direction == SWT.RIGHT ? source.height - 1 - y : y;
				int destY = direction == SWT.RIGHT ? x : source.width - 1 - x;
				result.setPixel(destX, destY, row[x]);
				if (hasAlpha) {
					result.setAlpha(destX, destY, source.getAlpha(x, y));
				}
			}
		}
		return result;
	}

	/**
	 * Disposes the resource when the widget is disposed.
	 */
	public static void addDisposer(Widget widget, Resource resource) {
		widget.addDisposeListener(e -> resource.dispose());
	}

	/**
	 * Loads an image from a classpath resource name, such as "resources/camera.png".
	 */
	public static Image createImageFromFile(String fileName) {
		return new Image(Display.getDefault(), loadImageData(fileName));
	}

	/**
	 * Loads an image from a classpath resource name, scaled to the zoom of the monitor it is drawn
	 * on.
	 */
	public static Image createDpiAwareImageFromFile(String fileName) {
		ImageData data = loadImageData(fileName);
		return new Image(Display.getDefault(), (ImageDataProvider) zoom -> zoom == 100 ? data
				: data.scaledTo(data.width * zoom / 100, data.height * zoom / 100));
	}

	private static ImageData loadImageData(String fileName) {
		try (InputStream is = SWTGraphicUtil.class.getClassLoader().getResourceAsStream(fileName)) {
			if (is == null) {
				throw new IllegalArgumentException("Image not found: " + fileName);
			}
			return new ImageData(is);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}
}
