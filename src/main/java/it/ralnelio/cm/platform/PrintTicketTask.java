/*
 * Renders a ticket into an off-screen SWT image, rotates it a quarter turn with SWT.RIGHT and
 * prints it on one page at the origin. The constructor truncates the club name, tournament name
 * and combined name, and it trims the ticket value. run starts the job, derives spacing from DPI
 * and trim, optionally downloads and scales the club logo, and builds a barcode of the card number
 * rotated 270 degrees. It sizes the canvas by whether a logo exists, then draws the logo, centred
 * header lines, labelled underlined rows, two dashed blank lines and the barcode on the right. All
 * pixel sizes come from the printer DPI, so the canvas is copied to the page without scaling.
 */
package it.ralnelio.cm.platform;

import com.google.zxing.WriterException;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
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

public final class PrintTicketTask implements Runnable {

	private static final Logger logger = LoggerFactory.getLogger(PrintTicketTask.class);

	/**
	 * Applies to the club name, tournament name and combined name; the card number and ticket
	 * value are never shortened.
	 */
	private static final int MAX_TEXT_LENGTH = 35;

	private final PrinterData printerData;

	private final URL clubLogoUrl;
	private final String clubName;
	private final String tournamentName;
	private final String name;
	private final String cardNumber;
	private final String ticketValue;

	public PrintTicketTask(PrinterData printerData, String clubName, URL clubLogoUrl, String tournamentName, String cardNumber,
			String firstName, String lastName, String ticketValue) {
		this.printerData = printerData;
		// @formatter:off
		this.clubName = clubName.length() > MAX_TEXT_LENGTH ? clubName.substring(0, MAX_TEXT_LENGTH) : clubName;
		this.clubLogoUrl = clubLogoUrl;
		this.tournamentName = tournamentName.length() > MAX_TEXT_LENGTH ? tournamentName.substring(0, MAX_TEXT_LENGTH) : tournamentName;
		// The name is stored as last name then first name, so "Rossi" and "Mario" become "Rossi
		// Mario" before the 35 character cut.
		String tmpName = lastName + " " + firstName;
		this.name = tmpName.length() > MAX_TEXT_LENGTH ? tmpName.substring(0, MAX_TEXT_LENGTH) : tmpName;
		this.cardNumber = cardNumber;
		// A null value prints as an empty string rather than failing.
		this.ticketValue = ticketValue != null ? ticketValue.trim() : "";
		// @formatter:on
	}

	@Override
	public void run() {
		printerData.orientation = PrinterData.PORTRAIT;

		Printer printer = new Printer(printerData);
		if (!printer.startJob("Print ticket for " + cardNumber)) {
			logger.warn("Print job failed to start on {}", printerData.name);
			printer.dispose();
			return;
		}

		// Compute the margins trim and DPI values
		Rectangle trim = printer.computeTrim(0, 0, 0, 0);
		Point dpi = printer.getDPI();

		// The current date is formatted with the pattern from the resource bundle at print time.
		String dateLabel = new SimpleDateFormat(PlatformUtil.getString("print.dateFormat")).format(new Date());
		String nameLabel = PlatformUtil.getString("print.ticketHeadLabel");
		String ticketLabel = PlatformUtil.getString("print.ticketValueLabel");
		String tournamentLabel = PlatformUtil.getString("print.ticketTnmtLabel");

		// This basically computes margins offset
		int verticalSpace = dpi.y / 10 + trim.y;
		if (verticalSpace < 0) {
			verticalSpace = -trim.y;
		}
		// This basically computes margins offset
		int horizontalSpace = dpi.x / 5 + trim.x;
		if (horizontalSpace < 0) {
			horizontalSpace = -trim.x;
		}

		// This is the right end of every underline and of the centring span, 6.3 inches or 1890
		// pixels at 300 dpi.
		int maxLineLength = (int) (dpi.x * 6.3);

		// Download club logo
		Image logo = null;
		BufferedImage tmpLogo;
		if (clubLogoUrl != null) {
			try {
				URLConnection con = clubLogoUrl.openConnection();
				con.setConnectTimeout(5000); // 5s
				con.setReadTimeout(5000);
				// ImageIO.read leaves the stream open, so it is closed here.
				try (InputStream in = con.getInputStream()) {
					tmpLogo = ImageIO.read(in);
				}
				// ImageIO.read returns null when no reader recognises the data; then, as on
				// IOException, the ticket prints without a logo.
				if (tmpLogo != null) {
					int maxImgWidth = (int) Math.floor(dpi.x * 1.18d);
					int maxImgHeight = (int) Math.floor(dpi.x * 2.36d);
					// FIT_TO_WIDTH scales the logo to 1.18 inches wide, with a height bound that
					// is also computed from dpi.x.
					tmpLogo = Scalr.resize(tmpLogo, Scalr.Method.SPEED, Scalr.Mode.FIT_TO_WIDTH, maxImgWidth, maxImgHeight);
					ImageData logoData = SWTGraphicUtil.toImageData(tmpLogo);
					if (logoData != null) {
						logo = new Image(Display.getDefault(), logoData);
					}
				}
			} catch (IOException ex) {
				logger.warn("Error loading logo " + clubLogoUrl, ex);
			}
		}

		// Generate barcode
		Display display = Display.getDefault();
		int maxImgWidth = (int) Math.floor(dpi.x * 2.36d);
		int maxImgHeight = (int) Math.floor(dpi.y * 0.6d);
		BufferedImage barcodeTmp;
		try {
			barcodeTmp = PlatformUtil.generateBarcode(cardNumber, maxImgWidth, maxImgHeight, false);
		} catch (WriterException ex) {
			logger.warn("Error generating barcode", ex);
			// The logo is passed as well, and it may be null here.
			PlatformUtil.cancelPrintJob(printer, logo);
			return;
		}
		barcodeTmp = Scalr.rotate(barcodeTmp, Scalr.Rotation.CW_270);

		Image barcode = null;
		ImageData barcodeData = SWTGraphicUtil.toImageData(barcodeTmp);
		if (barcodeData != null) {
			barcode = new Image(Display.getDefault(), barcodeData);
		}

		// Create image
		int height = trim.x + (int) (dpi.x * 2.8d);
		// Without a logo the canvas ends a gap past the barcode's right edge.
		int width = logo != null ? trim.y + (int) (dpi.y * 6.2d) + logo.getBounds().width + horizontalSpace
				: maxLineLength + horizontalSpace + barcodeTmp.getWidth() + horizontalSpace;
		Image img = new Image(display, width, height);
		GC gc = new GC(img);
		Font baseFont = new Font(display, "Helvetica", 12, SWT.NORMAL);
		Font largeFont = new Font(display, "Helvetica", 18, SWT.BOLD);
		Color foregroundColor = display.getSystemColor(SWT.COLOR_BLACK);
		Color backgroundColor = display.getSystemColor(SWT.COLOR_WHITE);

		gc.setFont(baseFont);
		gc.setBackground(backgroundColor);
		gc.setForeground(foregroundColor);

		// Print the image
		int y = verticalSpace;
		int x = horizontalSpace;

		gc.setFont(largeFont);
		FontMetrics largeFontMetrics = gc.getFontMetrics();
		gc.setFont(baseFont);
		FontMetrics baseFontMetrics = gc.getFontMetrics();

		// baselineDelta shifts a base-font label down so its baseline meets a large-font value
		// drawn at the same y.
		int baselineDelta = largeFontMetrics.getAscent() + largeFontMetrics.getLeading() - baseFontMetrics.getAscent()
				- baseFontMetrics.getLeading();
		// The underline offsets put the base-font rule a full line height below the text top and
		// the large-font rule only a third of the descent below the baseline.
		int largeUnderlineDelta = largeFontMetrics.getAscent() + largeFontMetrics.getLeading() + largeFontMetrics.getDescent() / 3;
		int baseUnderlineDelta = baseFontMetrics.getAscent() + baseFontMetrics.getLeading() + baseFontMetrics.getDescent();

		if (logo != null) {
			// The logo is centred vertically, and the text column then starts one gap past its
			// right edge.
			gc.drawImage(logo, x, height / 2 - logo.getBounds().height / 2);
			x += logo.getBounds().width + horizontalSpace;
		}

		// This second increment makes the first line start two vertical spaces from the top.
		y += verticalSpace;
		Point clubNameExtent = gc.stringExtent(clubName.toUpperCase());
		// (x + maxLineLength - w) / 2 centres the text between x and maxLineLength, so the header
		// moves right when a logo is present.
		gc.drawString(clubName.toUpperCase(), (x + maxLineLength - clubNameExtent.x) / 2, y);
		// The compound assignment casts the double sum back to int, truncating the fraction.
		y += clubNameExtent.y + verticalSpace * 1.5d;

		Point dateLabelExtent = gc.stringExtent(dateLabel);
		gc.drawString(dateLabel, (x + maxLineLength - dateLabelExtent.x) / 2, y);
		y += dateLabelExtent.y + verticalSpace * 1.5d;

		Point nameLabelExtent = gc.stringExtent(nameLabel.toUpperCase());
		gc.drawString(nameLabel.toUpperCase(), x, y);
		gc.drawString(name.toUpperCase(), x + nameLabelExtent.x + horizontalSpace / 2, y);
		// The rule starts a third of a gap past the label, slightly before the value at half a
		// gap, and always ends at absolute x = maxLineLength.
		gc.drawLine(x + nameLabelExtent.x + horizontalSpace / 3, y + baseUnderlineDelta, maxLineLength, y + baseUnderlineDelta);
		y += nameLabelExtent.y + verticalSpace;

		// Use larger font for ticket value
		Point ticketLabelExtent = gc.stringExtent(ticketLabel.toUpperCase());
		gc.drawString(ticketLabel.toUpperCase(), x, y + baselineDelta);
		gc.setFont(largeFont);
		Point valueExtent = gc.stringExtent(ticketValue);
		gc.drawString(ticketValue, x + ticketLabelExtent.x + horizontalSpace / 2, y);
		gc.setFont(baseFont);
		gc.drawLine(x + ticketLabelExtent.x + horizontalSpace / 3, y + largeUnderlineDelta, maxLineLength, y + largeUnderlineDelta);
		// The row advances by the large font's height so the next row clears the bigger value.
		y += valueExtent.y + verticalSpace;

		// Also tournament
		Point tournamentLabelExtent = gc.stringExtent(tournamentLabel.toUpperCase());
		gc.drawString(tournamentLabel.toUpperCase(), x, y);
		gc.drawString(tournamentName.toUpperCase(), x + tournamentLabelExtent.x + horizontalSpace / 2, y);
		gc.drawLine(x + tournamentLabelExtent.x + horizontalSpace / 3, y + baseUnderlineDelta, maxLineLength, y + baseUnderlineDelta);

		// Two dashed blank lines follow, each one base line plus 1.5 spaces below the previous
		// one, and solid style is restored afterwards.
		gc.setLineStyle(SWT.LINE_DASH);
		y += tournamentLabelExtent.y + verticalSpace * 1.5d;
		gc.drawLine(x, y + baseUnderlineDelta, maxLineLength, y + baseUnderlineDelta);
		y += tournamentLabelExtent.y + verticalSpace * 1.5d;
		gc.drawLine(x, y + baseUnderlineDelta, maxLineLength, y + baseUnderlineDelta);
		gc.setLineStyle(SWT.LINE_SOLID);

		if (barcode != null) {
			// The barcode sits one gap right of the line end and is centred vertically.
			gc.drawImage(barcode, maxLineLength + horizontalSpace, height / 2 - barcode.getBounds().height / 2);
		}

		ImageData tmpData = SWTGraphicUtil.rotate(img.getImageData(), SWT.RIGHT);
		Image rotatedImg = new Image(display, tmpData);

		GC printerGC = new GC(printer);
		// If the page cannot start, nothing is drawn but endJob and all the disposals still run.
		if (printer.startPage()) {
			printerGC.drawImage(rotatedImg, 0, 0);
			printer.endPage();
		}
		printer.endJob();

		// Cleanup graphics resources used in printing
		baseFont.dispose();
		largeFont.dispose();
		printerGC.dispose();

		rotatedImg.dispose();
		img.dispose();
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
