/*
 * Prints a portrait temporary card on an SWT printer, with every item centred horizontally and
 * stacked top to bottom by a running y cursor. The stack is a QR code of the club code and card
 * number, the configured heading lines, the club name, the last and first name, a barcode of the
 * card number, and the card number in small type. The constructor truncates the display names, and
 * run does the whole job: it starts the job, derives spacing from DPI and trim, and builds the QR
 * and barcode through PlatformUtil. It then converts them to SWT images, draws the page and
 * disposes fonts, GC, images and printer. If the job fails to start or encoding throws, run
 * releases what it holds and returns without printing.
 */
package it.ralnelio.cm.platform;

import com.google.zxing.WriterException;

import java.awt.image.BufferedImage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Display;
import org.mihalis.opal.utils.SWTGraphicUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PrintTempCardTask implements Runnable {

	private static final Logger logger = LoggerFactory.getLogger(PrintTempCardTask.class);

	/**
	 * Applied in the constructor to clubName, firstName and lastName only, so
	 * "ABCDEFGHIJKLMNOPQRSTUVWXYZ" becomes its first 20 characters; clubCode and cardNumber are
	 * kept whole, and any null name throws NullPointerException from length().
	 */
	private static final int MAX_TEXT_LENGTH = 20;

	private final PrinterData printerData;

	private final String clubName;
	private final String clubCode;
	private final String cardNumber;
	private final String firstName;
	private final String lastName;

	public PrintTempCardTask(PrinterData printerData, String clubName, String clubCode, String cardNumber, String firstName,
			String lastName) {
		this.printerData = printerData;
		// @formatter:off
		this.clubName = clubName.length() > MAX_TEXT_LENGTH ? clubName.substring(0, MAX_TEXT_LENGTH) : clubName;
		this.clubCode = clubCode;
		this.cardNumber = cardNumber;
		this.firstName = firstName.length() > MAX_TEXT_LENGTH ? firstName.substring(0, MAX_TEXT_LENGTH) : firstName;
		this.lastName = lastName.length() > MAX_TEXT_LENGTH ? lastName.substring(0, MAX_TEXT_LENGTH) : lastName;
		// @formatter:on
	}

	@Override
	public void run() {
		// This writes to the PrinterData instance passed in, so the caller's object is left set to
		// portrait.
		printerData.orientation = PrinterData.PORTRAIT;

		Printer printer = new Printer(printerData);
		// Nothing else is allocated yet, so disposing the printer is all the cleanup this path
		// needs.
		if (!printer.startJob("Print temporary card " + cardNumber)) {
			logger.warn("Print job failed to start on {}", printerData.name);
			printer.dispose();
			return;
		}

		// Compute the margins trim and DPI values
		Rectangle trim = printer.computeTrim(0, 0, 0, 0);
		Point dpi = printer.getDPI();

		// One tenth of an inch plus the (usually negative) trim offset; at 300 dpi with trim.y =
		// -10 this gives 30 - 10 = 20, while trim.y = -50 gives -20, which is replaced by 50.
		int verticalSpace = dpi.y / 10 + trim.y;
		if (verticalSpace < 0) {
			verticalSpace = -trim.y;
		}

		// Qr code
		String qrText = String.format(PlatformUtil.getString("qrcode.format"), clubCode, cardNumber);

		// Text
		String[] headLines = PlatformUtil.getString("print.tempCardText").split(";");

		// Generate QR code
		int maxQrWidth = (int) Math.floor(dpi.y * 1.2d);
		BufferedImage qrTmp = null;
		try {
			// The QR side is capped at 1.2 inches, e.g. 360 pixels at 300 dpi.
			qrTmp = PlatformUtil.generateQr(qrText, maxQrWidth);
		} catch (WriterException ex) {
			logger.warn("Error generating QR", ex);
			// No SWT image exists yet here, so only the printer is passed; the barcode failure
			// path also passes the QR image.
			PlatformUtil.cancelPrintJob(printer);
			return;
		}

		Image qr = null;
		ImageData qrData = SWTGraphicUtil.toImageData(qrTmp);
		// If conversion yields null, qr stays null and the card prints without it; the later draw
		// and dispose are both guarded.
		if (qrData != null) {
			qr = new Image(Display.getDefault(), qrData);
		}

		// Generate barcode
		int maxImgWidth = (int) Math.floor(dpi.x * 2d);
		// The barcode is bounded to 2 inches wide by 0.4 inches tall, e.g. 600 by 120 pixels at
		// 300 dpi.
		int maxImgHeight = (int) Math.floor(dpi.y * 0.4d);
		BufferedImage barcodeTmp;
		try {
			barcodeTmp = PlatformUtil.generateBarcode(cardNumber, maxImgWidth, maxImgHeight, false);
		} catch (WriterException ex) {
			logger.warn("Error generating barcode", ex);
			PlatformUtil.cancelPrintJob(printer, qr);
			return;
		}

		Image barcode = null;
		ImageData barcodeData = SWTGraphicUtil.toImageData(barcodeTmp);
		if (barcodeData != null) {
			barcode = new Image(Display.getDefault(), barcodeData);
		}

		GC gc = new GC(printer);
		Font baseFont = new Font(printer, "Helvetica", 12, SWT.NORMAL);
		Font smallFont = new Font(printer, "Helvetica", 8, SWT.NORMAL);
		// System colours belong to the device and are not disposed in the cleanup below.
		Color printerForegroundColor = printer.getSystemColor(SWT.COLOR_BLACK);
		Color printerBackgroundColor = printer.getSystemColor(SWT.COLOR_WHITE);

		gc.setFont(baseFont);
		gc.setBackground(printerBackgroundColor);
		gc.setForeground(printerForegroundColor);

		// If the page cannot start, nothing is drawn but endJob and all the disposals below still
		// run.
		if (printer.startPage()) {
			// Print the image
			int y = verticalSpace;
			// x is the horizontal centre of the printable area; each item is drawn at x minus half
			// its width.
			int x = printer.getClientArea().width / 2;

			if (qr != null) {
				gc.drawImage(qr, x - qr.getBounds().width / 2, y);
				y += qr.getBounds().height + verticalSpace;
			}

			for (String line : headLines) {
				// The uppercased text is both measured and drawn, so the centring matches what
				// appears on paper.
				Point lineExtent = gc.stringExtent(line.toUpperCase());
				gc.drawString(line.toUpperCase(), x - lineExtent.x / 2, y);
				y += lineExtent.y;
			}

			y += verticalSpace;
			Point clubNameExtent = gc.stringExtent(clubName.toUpperCase());
			gc.drawString(clubName.toUpperCase(), x - clubNameExtent.x / 2, y);
			y += clubNameExtent.y;

			y += verticalSpace;

			Point lastNameExtent = gc.stringExtent(lastName.toUpperCase());
			gc.drawString(lastName.toUpperCase(), x - lastNameExtent.x / 2, y);
			y += lastNameExtent.y;

			Point firstNameExtent = gc.stringExtent(firstName.toUpperCase());
			gc.drawString(firstName.toUpperCase(), x - firstNameExtent.x / 2, y);
			y += firstNameExtent.y;

			y += verticalSpace;

			if (barcode != null) {
				gc.drawImage(barcode, x - barcode.getBounds().width / 2, y);
				// The card number goes directly under the barcode with no extra gap, in the 8
				// point font, and the base font is then restored.
				y += barcode.getBounds().height;
			}

			gc.setFont(smallFont);
			Point cardNumberExtent = gc.stringExtent(cardNumber.toUpperCase());
			gc.drawString(cardNumber.toUpperCase(), x - cardNumberExtent.x / 2, y);
			gc.setFont(baseFont);

			printer.endPage();
		}
		printer.endJob();

		// Cleanup graphics resources used in printing
		baseFont.dispose();
		smallFont.dispose();
		gc.dispose();

		if (barcode != null) {
			barcode.dispose();
		}

		if (qr != null) {
			qr.dispose();
		}

		printer.dispose();
	}
}
