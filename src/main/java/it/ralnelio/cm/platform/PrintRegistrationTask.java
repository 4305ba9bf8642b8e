/*
 * Prints player registration slips on an SWT printer. A constructor stores the slip data and cuts
 * the names to length. run() opens a print job and loads the optional club logo over the network.
 * It then turns a QR code and a barcode into SWT images and draws centred rows of text from top to
 * bottom on each page. One slip page is printed, or two for cash entries, and an optional buffet
 * ticket page can follow. The fonts, GC, images and printer that run() creates are disposed once
 * the job ends.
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
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.mihalis.opal.utils.SWTGraphicUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PrintRegistrationTask implements Runnable {

	private static final Logger logger = LoggerFactory.getLogger(PrintRegistrationTask.class);

	/**
	 * Club, tournament, first and last names are cut to this many characters when the task is
	 * built, so a 25-character name keeps only its first 20. These four arguments must be
	 * non-null, because length() is called on them.
	 */
	private static final int MAX_TEXT_LENGTH = 20;

	private final PrinterData printerData;
	private final URL clubLogoUrl;
	private final String clubName;
	private final String clubCode;
	private final String tournamentName;
	private final String day;
	private final String cardNumber;
	private final String firstName;
	private final String lastName;
	private final String buyIn;
	private final String chips;
	private final Integer table;
	private final Integer seat;
	private final boolean printBuffetTicket;
	private final Integer points;
	private final Double credits;
	private final boolean isReEntry;
	private final boolean isCash;
	private final boolean isRemove;
	private final Integer seq;
	private final Integer sourceTable;
	private final Integer sourceSeat;
	private final String[] footerLines;

	/**
	 * Builds a table break-up slip. There is no logo, buy-in, chips or footer, and every flag is
	 * false, so run() prints one page and no buffet ticket.
	 */
	public PrintRegistrationTask(PrinterData printerData, String clubName, String clubCode, String tournamentName, String day, String firstName,
			String lastName, Long regId, Integer table, Integer seat, String cardNumber, Integer sourceTable,
			Integer sourceSeat) {
		super();
		this.printerData = printerData;
		this.clubName = clubName.length() > MAX_TEXT_LENGTH ? clubName.substring(0, MAX_TEXT_LENGTH) : clubName;
		this.clubCode = clubCode;
		this.clubLogoUrl = null;
		this.tournamentName = tournamentName.length() > MAX_TEXT_LENGTH ? tournamentName.substring(0, MAX_TEXT_LENGTH) : tournamentName;
		this.day = day;
		this.cardNumber = cardNumber;
		this.firstName = firstName.length() > MAX_TEXT_LENGTH ? firstName.substring(0, MAX_TEXT_LENGTH) : firstName;
		this.lastName = lastName.length() > MAX_TEXT_LENGTH ? lastName.substring(0, MAX_TEXT_LENGTH) : lastName;
		this.buyIn = null;
		this.chips = null;
		this.table = table;
		this.seat = seat;
		this.printBuffetTicket = false;
		this.points = null;
		this.credits = null;
		this.isReEntry = false;
		this.isCash = false;
		this.isRemove = false;
		this.seq = null;
		this.sourceTable = sourceTable;
		this.sourceSeat = sourceSeat;
		this.footerLines = null;
	}

	/**
	 * Builds a full registration slip. Buy-in and chips are trimmed. The footer is split on LF or
	 * CRLF into lines, and a null or empty footer gives no footer lines.
	 */
	public PrintRegistrationTask(PrinterData printerData, String clubName, URL clubLogoUrl, String clubCode, String tournamentName, String day,
			String firstName, String lastName, Long regId, String buyIn, String chips, Integer table, Integer seat, boolean printBuffetTicket,
			Integer points, Double credits, boolean isReEntry, boolean isCash, boolean isRemove, String cardNumber, Integer seq,
			Integer sourceTable, Integer sourceSeat, String footer) {
		super();
		this.printerData = printerData;
		this.clubName = clubName.length() > MAX_TEXT_LENGTH ? clubName.substring(0, MAX_TEXT_LENGTH) : clubName;
		this.clubCode = clubCode;
		this.clubLogoUrl = clubLogoUrl;
		this.tournamentName = tournamentName.length() > MAX_TEXT_LENGTH ? tournamentName.substring(0, MAX_TEXT_LENGTH) : tournamentName;
		this.day = day;
		this.cardNumber = cardNumber;
		this.firstName = firstName.length() > MAX_TEXT_LENGTH ? firstName.substring(0, MAX_TEXT_LENGTH) : firstName;
		this.lastName = lastName.length() > MAX_TEXT_LENGTH ? lastName.substring(0, MAX_TEXT_LENGTH) : lastName;
		this.buyIn = buyIn != null ? buyIn.trim() : null;
		this.chips = chips != null ? chips.trim() : null;
		this.table = table;
		this.seat = seat;
		this.printBuffetTicket = printBuffetTicket;
		this.points = points;
		this.credits = credits;
		this.isReEntry = isReEntry;
		this.isCash = isCash;
		this.isRemove = isRemove;
		this.seq = seq;
		this.sourceTable = sourceTable;
		this.sourceSeat = sourceSeat;
		this.footerLines = footer != null && !footer.isEmpty() ? footer.split("\\r?\\n") : null;
	}

	@Override
	public void run() {
		// This sets portrait on the caller's own PrinterData object, since the reference is shared
		// and not copied.
		printerData.orientation = PrinterData.PORTRAIT;
		Printer printer = new Printer(printerData);
		// The job is named as a break-up whenever sourceTable is non-null. If the job does not
		// start, the printer is disposed and nothing is drawn.
		if (!printer.startJob("Print " + (sourceTable != null ? "table " + sourceTable + " break up" : cardNumber + " registration"))) {
			logger.warn("Print job failed to start on {}", printerData.name);
			printer.dispose();
			return;
		}
		// computeTrim with an empty rectangle gives the printer's margin offsets in trim. The
		// spacing is a tenth of an inch plus trim.y. At 300 dpi with trim.y of -20 this gives 30 -
		// 20 = 10. With trim.y of -50 it gives -20, so it falls back to 50.
		Rectangle trim = printer.computeTrim(0, 0, 0, 0);
		Point dpi = printer.getDPI();
		int verticalSpace = dpi.y / 10 + trim.y;
		if (verticalSpace < 0) {
			verticalSpace = -trim.y;
		}

		DateTime now = DateTime.now();
		String dateLabel = new SimpleDateFormat(PlatformUtil.getString("print.dateFormat")).format(new Date());
		String tableLabel = PlatformUtil.getString("print.tableLabel");
		String seatLabel = PlatformUtil.getString("print.seatLabel");
		String buffetLabel = PlatformUtil.getString("print.buffetLabel");
		String pointsLabel = null;
		// Points and credits labels are only built for positive values, with two decimals. Points
		// of 7 become "7.00", and credits of 1234.5 become "1234.50".
		if (points != null && points > 0) {
			pointsLabel = PlatformUtil.getString("print.pointsLabel", new DecimalFormat("#0.00").format(points));
		}
		String creditsLabel = null;
		if (credits != null && credits > 0) {
			creditsLabel = PlatformUtil.getString("print.totalCreditsLabel", new DecimalFormat("#0.00").format(credits));
		}
		// Cash entries use the cash rebuy text in place of the re-entry text.
		String reEntryLabel = isCash ? PlatformUtil.getString("print.cashRebuyLabel") : PlatformUtil.getString("print.reEntryLabel");
		String deletedLabel = PlatformUtil.getString("print.deletedLabel");
		String copyLabel = PlatformUtil.getString("print.copyLabel");
		String seqLabel = null;
		if (seq != null && seq > 0) {
			seqLabel = PlatformUtil.getString("print.seqLabel", seq);
		}
		String newAssignmentLabel = null;
		String sourceTableLabel = null;
		// Both source table and source seat must be positive. When these labels exist, run() adds
		// the new-assignment rows and leaves out the QR code.
		if (sourceTable != null && sourceTable > 0 && sourceSeat != null && sourceSeat > 0) {
			newAssignmentLabel = PlatformUtil.getString("print.newAssignmentLabel");
			sourceTableLabel = PlatformUtil.getString("print.sourceTableLabel", sourceTable, sourceSeat);
		}

		// The QR payload comes from a format string resource, filled with the club code and card
		// number.
		String qrText = String.format(PlatformUtil.getString("qrcode.format"), clubCode, cardNumber);
		Image logo = null;
		// If the logo cannot be read within the 5-second connect and read timeouts, the
		// IOException is logged and printing goes on without it. ImageIO.read returns null for a
		// format it cannot decode, which also leaves logo null. In both cases the first page shows
		// the club name as text.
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
					// The logo is scaled to fit 1.8 inches wide, so at 203 dpi it is floor(365.4)
					// = 365 pixels. FIT_TO_WIDTH derives the height from the aspect ratio.
					int maxImgWidth = (int) Math.floor(dpi.x * 1.8);
					tmpLogo = Scalr.resize(tmpLogo, Scalr.Method.SPEED, Scalr.Mode.FIT_TO_WIDTH, maxImgWidth, tmpLogo.getHeight());
					ImageData logoData = SWTGraphicUtil.toImageData(tmpLogo);
					if (logoData != null) {
						logo = new Image(Display.getDefault(), logoData);
					}
				}
			} catch (IOException ex) {
				logger.warn("Error loading logo " + clubLogoUrl, ex);
			}
		}
		// The QR side is 1.2 inches measured on the vertical dpi, so at 300 dpi it is 360 pixels.
		int maxQrWidth = (int) Math.floor(dpi.y * 1.2);
		BufferedImage qrTmp;
		try {
			qrTmp = PlatformUtil.generateQr(qrText, maxQrWidth);
		} catch (WriterException ex) {
			logger.warn("Error generating QR", ex);
			PlatformUtil.cancelPrintJob(printer, logo);
			return;
		}
		Image qr = null;

		ImageData qrData = SWTGraphicUtil.toImageData(qrTmp);
		if (qrData != null) {
			qr = new Image(Display.getDefault(), qrData);
		}
		// The barcode box is 2 inches by half an inch, so at 300 by 300 dpi it is 600 by 150
		// pixels.
		int maxImgWidth = (int) Math.floor(dpi.x * 2);
		int maxImgHeight = (int) Math.floor(dpi.y * 0.5);

		BufferedImage barcodeTmp;
		try {
			barcodeTmp = PlatformUtil.generateBarcode(cardNumber, maxImgWidth, maxImgHeight, false);
		} catch (WriterException ex) {
			logger.warn("Error generating barcode", ex);
			// Here both the QR image and the logo already exist, so both go to cancelPrintJob.
			PlatformUtil.cancelPrintJob(printer, qr, logo);
			return;
		}
		Image barcode = null;

		ImageData barcodeData = SWTGraphicUtil.toImageData(barcodeTmp);
		if (barcodeData != null) {
			barcode = new Image(Display.getDefault(), barcodeData);
		}

		// The GC and fonts are created on the printer device. They stay in use across every page,
		// including the buffet ticket, and are disposed only after endJob.
		GC gc = new GC(printer);
		Font baseFont = new Font(printer, "Helvetica", 12, SWT.NONE);
		Font boldFont = new Font(printer, "Helvetica", 12, SWT.BOLD);
		Font smallFont = new Font(printer, "Helvetica", 8, SWT.NONE);
		Font largeFont = new Font(printer, "Helvetica", 18, SWT.BOLD);
		Font extraLargeFont = new Font(printer, "Helvetica", 36, SWT.BOLD);

		Color printerForegroundColor = printer.getSystemColor(SWT.COLOR_BLACK);
		Color printerBackgroundColor = printer.getSystemColor(SWT.COLOR_WHITE);

		gc.setFont(baseFont);
		gc.setBackground(printerBackgroundColor);
		gc.setForeground(printerForegroundColor);

		// Cash entries get a second page, marked as a copy
		int numPages = isCash ? 2 : 1;
		for (int page = 0; page < numPages; page++) {
			if (printer.startPage()) {
				int y = verticalSpace;
				// x is the horizontal centre of the page. Each row is drawn at x minus half its
				// width, and y then moves down by the row's height.
				int x = printer.getClientArea().width / 2;
				// Only the first page shows the logo. The copy page, and any page without a loaded
				// logo, shows the club name in upper case.
				if (page > 0 || logo == null) {
					Point clubNameExtent = gc.stringExtent(clubName.toUpperCase());
					gc.drawString(clubName.toUpperCase(), x - (clubNameExtent.x / 2), y);
					y += clubNameExtent.y;
				} else {
					gc.drawImage(logo, x - logo.getBounds().width / 2, y);
					y += logo.getBounds().height;
				}

				y += verticalSpace;
				Point lastNameExtent = gc.stringExtent(lastName.toUpperCase());
				gc.drawString(lastName.toUpperCase(), x - (lastNameExtent.x / 2), y);
				y += lastNameExtent.y;

				Point firstNameExtent = gc.stringExtent(firstName.toUpperCase());
				gc.drawString(firstName.toUpperCase(), x - (firstNameExtent.x / 2), y);
				y += firstNameExtent.y;
				y += verticalSpace;

				Point dateLabelExtent = gc.stringExtent(dateLabel);
				gc.drawString(dateLabel, x - (dateLabelExtent.x / 2), y);
				y += dateLabelExtent.y;

				if (seqLabel != null) {
					Point seqLabelExtent = gc.stringExtent(seqLabel);
					gc.drawString(seqLabel, x - (seqLabelExtent.x / 2), y);
					y += seqLabelExtent.y;
				}

				if (creditsLabel != null) {
					Point creditsLabelExtent = gc.stringExtent(creditsLabel);
					gc.drawString(creditsLabel, x - (creditsLabelExtent.x / 2), y);
					y += creditsLabelExtent.y;
				}
				// Cash slips leave out the points row and the chips row.
				if (!isCash && pointsLabel != null) {
					Point pointsLabelExtent = gc.stringExtent(pointsLabel);
					gc.drawString(pointsLabel, x - (pointsLabelExtent.x / 2), y);
					y += pointsLabelExtent.y;
				}
				y += verticalSpace;
				if (buyIn != null && buyIn.length() > 0) {
					Point buyInExtent = gc.stringExtent(buyIn);
					gc.drawString(buyIn, x - (buyInExtent.x / 2), y);
					y += buyInExtent.y;
				}
				if (!isCash && chips != null && chips.length() > 0) {
					Point chipsExtent = gc.stringExtent(chips);
					gc.drawString(chips, x - (chipsExtent.x / 2), y);
					y += chipsExtent.y;
				}
				// The spacer follows whenever buy-in or chips is non-empty. On a cash slip with
				// chips only, the spacer is still added even though the chips row is not drawn.
				if ((buyIn != null && buyIn.length() > 0) || (chips != null && chips.length() > 0)) {
					y += verticalSpace;
				}
				if (isReEntry) {
					Point reEntryExtent = gc.stringExtent(reEntryLabel);
					gc.drawString(reEntryLabel, x - (reEntryExtent.x / 2), y);
					y += reEntryExtent.y;
					y += verticalSpace;
				}

				// The deleted label uses the large font, and the base font is restored afterwards
				// so later rows keep their size.
				if (isRemove) {
					gc.setFont(largeFont);
					Point deletedLabelExtent = gc.stringExtent(deletedLabel);
					gc.drawString(deletedLabel, x - (deletedLabelExtent.x / 2), y);
					y += deletedLabelExtent.y;
					gc.setFont(baseFont);
				}

				// Only the second cash page, where page is 1, carries the copy label.
				if (page > 0) {
					Point copyLabelExtent = gc.stringExtent(copyLabel);
					gc.drawString(copyLabel, x - (copyLabelExtent.x / 2), y);
					y += copyLabelExtent.y;
					y += verticalSpace;
				}

				// When there is a day, the tournament is printed in the base font and the day in
				// the large font, except on cash slips, which skip the day. When there is no day,
				// the tournament itself is printed large.
				if (day != null && day.length() > 0) {
					Point tournamentNameExtent = gc.stringExtent(tournamentName.toUpperCase());
					gc.drawString(tournamentName.toUpperCase(), x - (tournamentNameExtent.x / 2), y);
					y += tournamentNameExtent.y;

					if (!isCash) {
						gc.setFont(largeFont);
						Point dayNameExtent = gc.stringExtent(day.toUpperCase());
						gc.drawString(day.toUpperCase(), x - (dayNameExtent.x / 2), y);
						y += dayNameExtent.y;
						gc.setFont(baseFont);
					}
				} else {
					gc.setFont(largeFont);
					Point tournamentNameExtent = gc.stringExtent(tournamentName.toUpperCase());
					gc.drawString(tournamentName.toUpperCase(), x - (tournamentNameExtent.x / 2), y);
					y += tournamentNameExtent.y;
					gc.setFont(baseFont);
				}
				y += verticalSpace;
				// On break-up slips, a bold heading and then the source table and seat appear
				// above the new seating.
				if (sourceTableLabel != null) {
					gc.setFont(boldFont);
					Point newAssignmentLabelExtent = gc.stringExtent(newAssignmentLabel);
					gc.drawString(newAssignmentLabel, x - (newAssignmentLabelExtent.x / 2), y);
					y += newAssignmentLabelExtent.y;
					gc.setFont(baseFont);
					Point sourceTableLabelExtent = gc.stringExtent(sourceTableLabel);
					gc.drawString(sourceTableLabel, x - (sourceTableLabelExtent.x / 2), y);
					y += sourceTableLabelExtent.y;
					y += verticalSpace;
				}

				// Table and seat sit in two columns centred at half and one and a half times x.
				// For a page 600 wide, x is 300, the table centres at 150 and the seat at 450.
				// Cash slips show only the seat, centred at x. Seat must be non-null, and so must
				// table on non-cash slips, because toString is called on them.
				if (!isCash) {
					Point tableLabelExtent = gc.stringExtent(tableLabel);
					gc.drawString(tableLabel, x - (tableLabelExtent.x / 2) - (x / 2), y);
				}
				Point seatLabelExtent = gc.stringExtent(seatLabel);
				gc.drawString(seatLabel, x - (seatLabelExtent.x / 2) + (isCash ? 0 : x / 2), y);
				y += seatLabelExtent.y;
				gc.setFont(extraLargeFont);
				if (!isCash) {
					Point tableExtent = gc.stringExtent(table.toString());
					gc.drawString(table.toString(), x - (tableExtent.x / 2) - (x / 2), y);
				}
				Point seatExtent = gc.stringExtent(seat.toString());
				gc.drawString(seat.toString(), x - (seatExtent.x / 2) + (isCash ? 0 : x / 2), y);
				y += seatExtent.y;
				gc.setFont(baseFont);

				// The QR code is left out on break-up slips, and also when conversion to ImageData
				// gave no image.
				if (sourceTableLabel == null && qr != null) {
					y += verticalSpace;
					gc.drawImage(qr, x - qr.getBounds().width / 2, y);
					y += qr.getBounds().height;
				}
				// The footer prints only on the first page. [date] and [time] are replaced with
				// the short date and time of the single timestamp taken at the start, so every
				// line shows the same moment. Each line is then cut to 44 characters.
				if (page <= 0 && footerLines != null) {
					y += verticalSpace * 2;
					gc.setFont(smallFont);
					for (String line : footerLines) {
						if (line != null) {
							line = line.replaceAll("\\[date\\]", DateTimeFormat.shortDate().print(now))
									.replaceAll("\\[time\\]", DateTimeFormat.shortTime().print(now));
							line = line.length() < 44 ? line : line.substring(0, 44);
							Point lineExtent = gc.stringExtent(line);
							gc.drawString(line, x - (lineExtent.x / 2), y);
							y += lineExtent.y;
						}
					}
					gc.setFont(baseFont);
				}
				printer.endPage();
			}
		}

		// The buffet ticket is one extra page after the slip pages. It repeats the club, names and
		// date and adds the buffet label, tournament, day, barcode and card number. cardNumber
		// must be non-null here.
		if (printBuffetTicket) {
			if (printer.startPage()) {
				int y = verticalSpace;
				int x = printer.getClientArea().width / 2;
				Point clubNameExtent = gc.stringExtent(clubName.toUpperCase());
				gc.drawString(clubName.toUpperCase(), x - (clubNameExtent.x / 2), y);
				y += clubNameExtent.y;

				y += verticalSpace;
				Point lastNameExtent = gc.stringExtent(lastName.toUpperCase());
				gc.drawString(lastName.toUpperCase(), x - (lastNameExtent.x / 2), y);
				y += lastNameExtent.y;

				Point firstNameExtent = gc.stringExtent(firstName.toUpperCase());
				gc.drawString(firstName.toUpperCase(), x - (firstNameExtent.x / 2), y);
				y += firstNameExtent.y;
				y += verticalSpace;

				Point dateLabelExtent = gc.stringExtent(dateLabel);
				gc.drawString(dateLabel, x - (dateLabelExtent.x / 2), y);
				y += dateLabelExtent.y;

				y += verticalSpace;
				gc.setFont(largeFont);
				Point ticketBuffetExtent = gc.stringExtent(buffetLabel);
				gc.drawString(buffetLabel, x - (ticketBuffetExtent.x / 2), y);
				y += ticketBuffetExtent.y;
				gc.setFont(baseFont);
				y += verticalSpace;

				Point tournamentNameExtent = gc.stringExtent(tournamentName.toUpperCase());
				gc.drawString(tournamentName.toUpperCase(), x - (tournamentNameExtent.x / 2), y);
				y += tournamentNameExtent.y;

				if (day != null && day.length() > 0) {
					Point dayNameExtent = gc.stringExtent(day.toUpperCase());
					gc.drawString(day.toUpperCase(), x - (dayNameExtent.x / 2), y);
					y += dayNameExtent.y;
				}

				y += verticalSpace;
				if (barcode != null) {
					gc.drawImage(barcode, x - barcode.getBounds().width / 2, y);
					y += barcode.getBounds().height;
				}
				gc.setFont(smallFont);
				Point cardNumberExtent = gc.stringExtent(cardNumber.toUpperCase());
				gc.drawString(cardNumber.toUpperCase(), x - (cardNumberExtent.x / 2), y);
				gc.setFont(baseFont);

				printer.endPage();
			}
		}

		// The fonts, GC and images are disposed after endJob, and the printer they were created on
		// is disposed last.
		printer.endJob();

		baseFont.dispose();
		boldFont.dispose();
		smallFont.dispose();
		largeFont.dispose();
		extraLargeFont.dispose();
		gc.dispose();

		if (barcode != null) {
			barcode.dispose();
		}
		if (qr != null) {
			qr.dispose();
		}
		if (logo != null) {
			logo.dispose();
		}

		printer.dispose();
	}

}
