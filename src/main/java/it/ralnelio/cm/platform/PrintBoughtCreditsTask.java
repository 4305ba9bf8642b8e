/*
 * Prints a portrait receipt for credits added to or removed from a card. `run` follows the same
 * steps as the addition ticket: start the job, optionally load the logo, generate the barcode,
 * then draw centred lines while moving a y cursor down. The content here is the names, date,
 * changed credits and new total. With `printCopy` a second page repeats the receipt with the club
 * name instead of the logo and a copy label above the amounts. Resources are released after the
 * job ends.
 */
package it.ralnelio.cm.platform;

import com.google.zxing.WriterException;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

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
import org.imgscalr.Scalr;
import org.mihalis.opal.utils.SWTGraphicUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PrintBoughtCreditsTask implements Runnable {

	private static final Logger logger = LoggerFactory.getLogger(PrintBoughtCreditsTask.class);
	/**
	 * The club, first and last names are cut to their first 35 characters, and all three must be
	 * non-null.
	 */
	private static final int MAX_TEXT_LENGTH = 35;
	private final PrinterData printerData;
	private final URL clubLogoUrl;
	private final String clubName;
	private final String cardNumber;
	private final String firstName;
	private final String lastName;
	private final Double changedCredits;
	private final Double totalCredits;
	private final boolean isRemove;
	private final boolean printCopy;

	/**
	 * The parameters take totalCredits before changedCredits, the reverse of the field order, so
	 * callers must pass the arguments in this order.
	 */
	public PrintBoughtCreditsTask(PrinterData printerData, String clubName, URL clubLogoUrl, String cardNumber,
			String firstName, String lastName, Double totalCredits,
			Double changedCredits, boolean isRemove, boolean printCopy) {
		super();
		this.printerData = printerData;
		this.clubName = clubName.length() > MAX_TEXT_LENGTH ? clubName.substring(0, MAX_TEXT_LENGTH) : clubName;
		this.clubLogoUrl = clubLogoUrl;
		this.cardNumber = cardNumber;
		this.firstName = firstName.length() > MAX_TEXT_LENGTH ? firstName.substring(0, MAX_TEXT_LENGTH) : firstName;
		this.lastName = lastName.length() > MAX_TEXT_LENGTH ? lastName.substring(0, MAX_TEXT_LENGTH) : lastName;
		this.changedCredits = changedCredits;
		this.totalCredits = totalCredits;
		this.isRemove = isRemove;
		this.printCopy = printCopy;
	}

	@Override
	public void run() {
		printerData.orientation = PrinterData.PORTRAIT;
		Printer printer = new Printer(printerData);
		// If the job cannot start, the printer is disposed and nothing else happens.
		if (!printer.startJob("Print bought credits for " + cardNumber)) {
			logger.warn("Print job failed to start on {}", printerData.name);
			printer.dispose();
			return;
		}
		Rectangle trim = printer.computeTrim(0, 0, 0, 0);
		Point dpi = printer.getDPI();
		String dateLabel = new SimpleDateFormat(PlatformUtil.getString("print.dateFormat")).format(new Date());
		// isRemove picks the removed or the added label. "#0.00" always gives two decimals and no
		// grouping, for example 0.5 becomes "0.50" and 1234.5 becomes "1234.50". Both credit
		// values must be non-null for formatting to succeed.
		String changedCreditsLabel = PlatformUtil.getString(isRemove ? "print.removedCreditsLabel" : "print.addedCreditsLabel", new DecimalFormat("#0.00").format(changedCredits));
		String totalCreditsLabel = PlatformUtil.getString("print.totalCreditsLabel", new DecimalFormat("#0.00").format(totalCredits));
		String copyLabel = PlatformUtil.getString("print.copyLabel");
		int verticalSpace = dpi.y / 10 + trim.y;
		// Same gap rule as the addition ticket: a tenth of an inch plus trim.y, replaced by
		// -trim.y when the sum is negative.
		if (verticalSpace < 0) verticalSpace = -trim.y;
		Image logo = null;
		
		if (clubLogoUrl != null) {
			try {
				URLConnection con = clubLogoUrl.openConnection();
			    con.setConnectTimeout(5000);
			    con.setReadTimeout(5000);
				BufferedImage tmpLogo;
				// ImageIO.read leaves the stream open, so it is closed here.
				try (InputStream in = con.getInputStream()) {
					tmpLogo = ImageIO.read(in);
				}
				if (tmpLogo != null) {
					// The logo is scaled to 1.8 inches wide with its aspect ratio kept; any
					// IOException just leaves the logo out.
					int maxImgWidth = (int) Math.floor(dpi.x * 1.8);
					tmpLogo = Scalr.resize(tmpLogo, Scalr.Method.SPEED, Scalr.Mode.FIT_TO_WIDTH, maxImgWidth, tmpLogo.getHeight());
					ImageData logoData = SWTGraphicUtil.toImageData(tmpLogo);
					if (logoData != null) {
						logo = new Image(Display.getDefault(), logoData);
					}
				}
			} catch (IOException e) {
				logger.warn("Error loading logo " + clubLogoUrl, e);
			}
		}
		
		int maxImgWidth = (int) Math.floor(dpi.x * 2);
		int maxImgHeight = (int) Math.floor(dpi.y * 0.5);
		BufferedImage barcodeTmp = null;
		try {
			barcodeTmp = PlatformUtil.generateBarcode(cardNumber, maxImgWidth, maxImgHeight, false);
		} catch (WriterException e) {
			logger.warn("Error generating barcode", e);
			// Ends the job without drawing, passing the possibly null logo so that it is released
			// too.
			PlatformUtil.cancelPrintJob(printer, logo);
			return;
		}
		Image barcode = null;
		ImageData barcodeData = SWTGraphicUtil.toImageData(barcodeTmp);
		if (barcodeData != null) {
			barcode = new Image(Display.getDefault(), barcodeData);
		}
		
		GC gc = new GC(printer);
		Font baseFont = new Font(printer, "Helvetica",  12, SWT.NORMAL);
		Font smallFont = new Font(printer, "Helvetica",  8, SWT.NORMAL);
		Font largeFont = new Font(printer, "Helvetica", 18, SWT.BOLD);
		
		Color printerForegroundColor = printer.getSystemColor(SWT.COLOR_BLACK);
		Color printerBackgroundColor = printer.getSystemColor(SWT.COLOR_WHITE);
		gc.setFont(baseFont);
		gc.setBackground(printerBackgroundColor);
		gc.setForeground(printerForegroundColor);
		int numPages = printCopy ? 2 : 1;
		for (int page = 0; page < numPages; page++) {
			if (printer.startPage()) {
				int y = verticalSpace;
				int x = printer.getClientArea().width / 2;
				// The logo appears on the first page only; the copy page and logo-less receipts
				// print the club name in upper case.
				if (page > 0 || logo == null) {
					Point clubNameExtent = gc.stringExtent(clubName.toUpperCase());
					gc.drawString(clubName.toUpperCase(), x - (clubNameExtent.x / 2), y);
					y = y + clubNameExtent.y;
				} else {
					gc.drawImage(logo, x - (logo.getBounds().width / 2), y);
					y = y + logo.getBounds().height;
				}
				
				y = y + verticalSpace;
				Point lastNameExtent = gc.stringExtent(lastName.toUpperCase());
				gc.drawString(lastName.toUpperCase(), x - (lastNameExtent.x / 2), y);
				y = y + lastNameExtent.y;
				Point firstNameExtent = gc.stringExtent(firstName.toUpperCase());
				gc.drawString(firstName.toUpperCase(), x - (firstNameExtent.x / 2), y);
				y = y + firstNameExtent.y;
				y = y + verticalSpace;

				Point dateLabelExtent = gc.stringExtent(dateLabel);
				gc.drawString(dateLabel, x - (dateLabelExtent.x / 2), y);
				y = y + dateLabelExtent.y;

				y = y + verticalSpace;
				// On the copy page, the copy label sits above the credit amounts.
				if (page > 0) {
					Point copyLabelExtent = gc.stringExtent(copyLabel);
					gc.drawString(copyLabel, x - (copyLabelExtent.x / 2), y);
					y = y + copyLabelExtent.y;
					y = y + verticalSpace;
				}
				
				// The changed amount comes first and the running total second, each followed by a
				// gap.
				Point changedCreditsLabelExtent = gc.stringExtent(changedCreditsLabel);
				gc.drawString(changedCreditsLabel, x - (changedCreditsLabelExtent.x / 2), y);
				y = y + changedCreditsLabelExtent.y;
				y = y + verticalSpace;
				
				Point totalCreditsLabelExtent = gc.stringExtent(totalCreditsLabel);
				gc.drawString(totalCreditsLabel, x - (totalCreditsLabelExtent.x / 2), y);
				y = y + totalCreditsLabelExtent.y;
				
				y = y + verticalSpace;
				if (barcode != null) {
					gc.drawImage(barcode, x - (barcode.getBounds().width / 2), y);
					y = y + barcode.getBounds().height;
				}
				
				gc.setFont(smallFont);	
				// The card number is drawn in the small font directly under the barcode, or under
				// the total when there is no barcode.
				Point cardNumberExtent = gc.stringExtent(cardNumber.toUpperCase());
				gc.drawString(cardNumber.toUpperCase(), x - (cardNumberExtent.x / 2), y);
				
				gc.setFont(baseFont);
				printer.endPage();
			}
		}
		// Fonts, the GC and images are freed only after endJob, the shared system colours are not
		// disposed, and the printer goes last.
		printer.endJob();
		baseFont.dispose();
		smallFont.dispose();
		largeFont.dispose();
		gc.dispose();
		if (barcode != null) {
			barcode.dispose();
		}
		if (logo != null) {
			logo.dispose();
		}
		printer.dispose();
	}

}
