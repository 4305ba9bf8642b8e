/*
 * Prints a portrait ticket for an add-on, rebuy or double-chance entry. `run` starts a print job,
 * optionally downloads and scales a club logo, and renders a barcode of the card number. It then
 * draws horizontally centred lines from top to bottom, moving a y cursor down by each item's
 * height plus a gap derived from the DPI. With `printCopy` a second page follows that shows the
 * club name instead of the logo, plus a copy label. All fonts, images, the GC and the printer are
 * released once the job ends.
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

public final class PrintAdditionTask implements Runnable {

	private static final Logger logger = LoggerFactory.getLogger(PrintAdditionTask.class);
	/**
	 * The club, tournament, first and last names are cut to their first 20 characters. All four
	 * must be non-null, because the constructor calls length() on each.
	 */
	private static final int MAX_TEXT_LENGTH = 20;
	private final PrinterData printerData;
	private final URL clubLogoUrl;
	private final String clubName;
	private final String tournamentName;
	private final String day;
	private final String cardNumber;
	private final String firstName;
	private final String lastName;
	private final Long regId;
	private final Type type;
	private final Integer number;
	private final String buyIn;
	private final String chips;
	private final Integer table;
	private final Integer seat;
	/**
	 * Null when the footer is null or empty; otherwise the footer is split on LF or CRLF line
	 * ends.
	 */
	private final String[] footerLines;
	private final boolean isRemove;
	private final boolean printCopy;

	public PrintAdditionTask(PrinterData printerData, String clubName, URL clubLogoUrl, String tournamentName,
			String day, String firstName, String lastName, Long regId, Type type,
			Integer number, Integer table, Integer seat, String cardNumber, String buyIn, String chips,
			String footer, boolean isRemove, boolean printCopy) {
		super();
		this.printerData = printerData;
		this.clubName = clubName.length() > MAX_TEXT_LENGTH ? clubName.substring(0, MAX_TEXT_LENGTH) : clubName;
		this.clubLogoUrl = clubLogoUrl;
		this.tournamentName = tournamentName.length() > MAX_TEXT_LENGTH ? tournamentName.substring(0, MAX_TEXT_LENGTH) : tournamentName;
		this.day = day;
		this.cardNumber = cardNumber;
		this.firstName = firstName.length() > MAX_TEXT_LENGTH ? firstName.substring(0, MAX_TEXT_LENGTH) : firstName;
		this.lastName = lastName.length() > MAX_TEXT_LENGTH ? lastName.substring(0, MAX_TEXT_LENGTH) : lastName;
		this.regId = regId;
		this.type = type;
		this.number = number;
		// Amounts are trimmed, so a blank amount becomes empty and is skipped at print time.
		this.buyIn = buyIn != null ? buyIn.trim() : null;
		this.chips = chips != null ? chips.trim() : null;
		this.table = table;
		this.seat = seat;
		this.footerLines = footer != null && !footer.isEmpty() ? footer.split("\\r?\\n") : null;
		this.isRemove = isRemove;
		this.printCopy = printCopy;
	}

	@Override
	public void run() {
		// This mutates the caller's PrinterData object, not a copy.
		printerData.orientation = PrinterData.PORTRAIT;
		Printer printer = new Printer(printerData);
		// The job name comes from Type.toString, for example "Print rebuy 3 of 42". If the job
		// cannot start, the printer is disposed and nothing is printed.
		if (!printer.startJob("Print " + type.toString() + " " + number + " of " + regId)) {
			logger.warn("Print job failed to start on {}", printerData.name);
			printer.dispose();
			return;
		}
		Rectangle trim = printer.computeTrim(0, 0, 0, 0);
		Point dpi = printer.getDPI();
		// Gap is a tenth of an inch plus the trim offset, but never negative. At 600 dpi with
		// trim.y = -100, 60 - 100 = -40, so the gap becomes 100; with trim.y = -20 it is 40.
		int verticalSpace = dpi.y / 10 + trim.y;
		if (verticalSpace < 0) verticalSpace = -trim.y;
		DateTime now = DateTime.now();
		// Any type other than ao or rb falls back to the dc label.
		String descrProp = type.equals(Type.ao) ? "print.aoNumLabel" : type.equals(Type.rb) ? "print.rbNumLabel" : "print.dcNumLabel";
		// The date label uses the current java.util Date and a localized pattern, while footer
		// placeholders use the Joda time captured just above.
		String dateLabel = new SimpleDateFormat(PlatformUtil.getString("print.dateFormat")).format(new Date());
		String description = PlatformUtil.getString(descrProp, number);
		String copyLabel = PlatformUtil.getString("print.copyLabel");
		String tableLabel = PlatformUtil.getString("print.tableLabel");
		String seatLabel = PlatformUtil.getString("print.seatLabel");
		String deletedLabel =PlatformUtil.getString("print.deletedLabel");
		Image logo = null;
		
		// A missing URL, an IOException, or an unreadable image only leaves logo null, and the
		// ticket then prints the club name instead.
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
					// 1.8 inches in printer pixels, for example 540 at 300 dpi. FIT_TO_WIDTH
					// scales to this width and keeps the aspect ratio, so the height argument does
					// not constrain it.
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
		
		// The barcode is bounded by 2 inches by half an inch, for example 600x150 pixels at 300
		// dpi.
		int maxImgWidth = (int) Math.floor(dpi.x * 2);
		int maxImgHeight = (int) Math.floor(dpi.y * 0.5);
		BufferedImage barcodeTmp = null;
		try {
			barcodeTmp = PlatformUtil.generateBarcode(cardNumber, maxImgWidth, maxImgHeight, false);
		} catch (WriterException e) {
			logger.warn("Error generating barcode", e);
			// On a barcode failure, the job is cancelled before any page is drawn, and the logo
			// (possibly null) is passed along.
			PlatformUtil.cancelPrintJob(printer, logo);
			return;
		}
		Image barcode = null;
		// If the conversion yields null, the ticket still prints, without the barcode but with the
		// card number text.
		ImageData barcodeData = SWTGraphicUtil.toImageData(barcodeTmp);
		if (barcodeData != null) {
			barcode = new Image(Display.getDefault(), barcodeData);
		}
		
		GC gc = new GC(printer);
		// Fonts are created on the printer device, so their point sizes scale to its DPI.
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
				// x is the page's horizontal centre, and every item is drawn at x minus half its
				// own width.
				int x = printer.getClientArea().width / 2;
				// The logo appears only on the first page; copy pages, and tickets without a logo,
				// show the club name in upper case.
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
				if (buyIn != null && buyIn.length() > 0) {
					Point buyInExtent = gc.stringExtent(buyIn);
					gc.drawString(buyIn, x - (buyInExtent.x / 2), y);
					y = y + buyInExtent.y;
				}
				if (chips != null && chips.length() > 0) {
					Point chipsExtent = gc.stringExtent(chips);
					gc.drawString(chips, x - (chipsExtent.x / 2), y);
					y = y + chipsExtent.y;
				}
				// The extra gap follows the amounts only when at least one of them was printed.
				if ((buyIn != null && buyIn.length() > 0) || (chips != null && chips.length() > 0)) {
					y = y + verticalSpace;
				}
				
				Point tournamentNameExtent = gc.stringExtent(tournamentName.toUpperCase());
				gc.drawString(tournamentName.toUpperCase(), x - (tournamentNameExtent.x / 2), y);
				y = y + tournamentNameExtent.y;
				if (day != null && day.length() > 0) {
					Point dayNameExtent = gc.stringExtent(day.toUpperCase());
					gc.drawString(day.toUpperCase(), x - (dayNameExtent.x / 2), y);
					y = y + dayNameExtent.y;
				}
				
				// The description is drawn in large bold type, with the deleted label under it
				// when isRemove is set; the base font is restored afterwards.
				gc.setFont(largeFont);
				Point descriptionExtent = gc.stringExtent(description);
				gc.drawString(description, x - (descriptionExtent.x / 2), y);
				y = y + descriptionExtent.y;
				if (isRemove) {
					Point deletedLabelExtent = gc.stringExtent(deletedLabel);
					gc.drawString(deletedLabel, x - (deletedLabelExtent.x / 2), y);
					y = y + deletedLabelExtent.y;
				}
				gc.setFont(baseFont);
				y = y + verticalSpace;
				
				// Only the copy page gets the copy label, placed between the description and the
				// table/seat block.
				if (page > 0) {
					Point copyLabelExtent = gc.stringExtent(copyLabel);
					gc.drawString(copyLabel, x - (copyLabelExtent.x / 2), y);
					y = y + copyLabelExtent.y;
					y = y + verticalSpace;
				}
				
				// Both table and seat must be present. They form two columns centred at half of x
				// on each side; for example, width 2400 gives x 1200 and columns centred at 600
				// and 1800.
				if (table != null && seat != null) {
					gc.setFont(baseFont);
					Point tableLabelExtent = gc.stringExtent(tableLabel);
					gc.drawString(tableLabel, x - (tableLabelExtent.x / 2) - (x/2), y);
					Point seatLabelExtent = gc.stringExtent(seatLabel);
					gc.drawString(seatLabel, x - (seatLabelExtent.x / 2) + (x/2), y);
					y = y + tableLabelExtent.y;
					
					gc.setFont(largeFont);
					Point tableExtent = gc.stringExtent(table.toString());
					gc.drawString(table.toString(), x - (tableExtent.x / 2) - (x/2), y);
					Point seatExtent = gc.stringExtent(seat.toString());
					gc.drawString(seat.toString(), x - (seatExtent.x / 2) + (x/2), y);
					y = y + tableExtent.y;
					
					gc.setFont(baseFont);
					y = y + verticalSpace;
				}
				
				if (barcode != null) {
					gc.drawImage(barcode, x - (barcode.getBounds().width / 2), y);
					y = y + barcode.getBounds().height;
				}
				
				gc.setFont(smallFont);	
				Point cardNumberExtent = gc.stringExtent(cardNumber.toUpperCase());
				// y is not advanced after the card number, so the footer starts with a double gap
				// below the card number's top edge.
				gc.drawString(cardNumber.toUpperCase(), x - (cardNumberExtent.x / 2), y);
				
				if (footerLines != null) {
					y = y + verticalSpace * 2;
					for (String line : footerLines) {
						if (line != null) {
							// expand [date] and [time] placeholders, then cut to the printable width
							line = line.replaceAll("\\[date\\]", DateTimeFormat.shortDate().print(now)).replaceAll("\\[time\\]", DateTimeFormat.shortTime().print(now));
							// A 50-character line keeps only its first 44 characters.
							line = line.length() < 44 ? line : line.substring(0, 44);
							Point lineExtent = gc.stringExtent(line);
							gc.drawString(line, x - (lineExtent.x / 2), y);
							y = y + lineExtent.y;
						}
					}
				}
				
				gc.setFont(baseFont);
				printer.endPage();
			}
		}
		// Fonts and the GC are released only after endJob. The system colours are shared and stay.
		// The printer is disposed last.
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

	/**
	 * Lowercase constant names are the ticket codes, and toString returns the readable description
	 * used in the job name.
	 */
	public enum Type {
		ao("add-on"),
		rb("rebuy"),
		dc("double chance");
		
		private final String descr;
		
		private Type(String descr) {
			this.descr = descr;
		}
		
		/**
		 * Matches AO, RB or DC without regard to case and returns null for anything else; s must
		 * be non-null.
		 */
		public static Type fromName(String s) {
			if (s.equalsIgnoreCase("AO")) return Type.ao;
			if (s.equalsIgnoreCase("RB")) return Type.rb;
			if (s.equalsIgnoreCase("DC")) return Type.dc;
			return null;
		}
		
		@Override
		public String toString() {
			return descr;
		}
	}
}
