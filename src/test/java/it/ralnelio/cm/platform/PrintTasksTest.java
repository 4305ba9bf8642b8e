/*
 * Prints each kind of ticket and receipt to a PDF in a temporary folder through Swt.filePrinter,
 * then checks the page count and the text lines that Swt.pdfPages returns. The tournament ticket
 * is also rendered to pixels so that its barcode can be decoded and its underlines counted. Other
 * tests check the barcode image alone, tasks run one after another, footer placeholders and the
 * lookup of addition types by name.
 */
package it.ralnelio.cm.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

class PrintTasksTest {

	/**
	 * 39 characters, longer than both the 20-character and the 35-character cut.
	 */
	private static final String LONG_NAME = "Abcdefghijklmnopqrstuvwxyz0123456789xyz";

	@TempDir
	Path dir;

	@Test
	void registrationTicketPrintsCashCopyAndBuffetPage() throws Exception {
		Path pdf = dir.resolve("registration.pdf");
		new PrintRegistrationTask(Swt.filePrinter(pdf), "Green Club", null, "GC01", "Sunday Cup", "Day 1",
				"Anna", LONG_NAME, 7L, "100 EUR", "10000", 3, 5, true, 12, 25.5, true, true, false, "C123456", 2,
				null, null, "Thanks").run();
		// Three pages: the receipt, its copy and the buffet page.
		List<String> pages = Swt.pdfPages(pdf);
		assertEquals(3, pages.size());
		// names are upper-cased and cut to 20 characters
		assertTrue(pages.get(0).contains("GREEN CLUB\nABCDEFGHIJKLMNOPQRST\nANNA"));
		// 25.5 is printed with two decimals.
		assertTrue(pages.get(0).contains("Total credits: 25.50"));
		assertTrue(pages.get(0).contains("Cash rebuy"));
		assertFalse(pages.get(0).contains("COPY"));
		assertTrue(pages.get(1).contains("COPY"));
		assertTrue(pages.get(2).contains("BUFFET"));
		assertTrue(pages.get(2).contains("DAY 1"));
	}

	@Test
	void tableBreakUpTicketPrintsNewAssignment() throws Exception {
		Path pdf = dir.resolve("breakup.pdf");
		new PrintRegistrationTask(Swt.filePrinter(pdf), "Green Club", "GC01", "Sunday Cup", null, "Anna", "Rossi",
				7L, 3, 5, "C123456", 4, 2).run();
		List<String> pages = Swt.pdfPages(pdf);
		assertEquals(1, pages.size());
		assertTrue(pages.get(0).contains("New assignment\nFrom table 4, seat 2\nTable Seat\n3 5"));
	}

	@Test
	void additionReceiptPrintsTypeAndCopy() throws Exception {
		Path pdf = dir.resolve("addition.pdf");
		new PrintAdditionTask(Swt.filePrinter(pdf), "Green Club", null, "Sunday Cup", "Day 1", "Anna", "Rossi", 7L,
				PrintAdditionTask.Type.fromName("rb"), 2, 3, 5, "C123456", "50 EUR", "5000", null, false, true).run();
		List<String> pages = Swt.pdfPages(pdf);
		assertEquals(2, pages.size());
		assertTrue(pages.get(0).contains("SUNDAY CUP\nDAY 1\nRebuy 2"));
		assertFalse(pages.get(0).contains("COPY"));
		assertTrue(pages.get(1).contains("Rebuy 2\nCOPY"));
	}

	@Test
	void boughtCreditsReceiptPrintsCredits() throws Exception {
		Path pdf = dir.resolve("credits.pdf");
		new PrintBoughtCreditsTask(Swt.filePrinter(pdf), "Green Club", null, "C123456", "Anna", LONG_NAME, 12.5, 5.0,
				false, false).run();
		String page = Swt.pdfPages(pdf).get(0);
		// names are cut to 35 characters
		assertTrue(page.contains("\n" + LONG_NAME.substring(0, 35).toUpperCase() + "\n"));
		assertTrue(page.contains("Credits added: 5.00"));
		// 5.0 and 12.5 print as 5.00 and 12.50.
		assertTrue(page.contains("Total credits: 12.50"));
	}

	@Test
	void tempCardPrintsHeaderAndNames() throws Exception {
		Path pdf = dir.resolve("card.pdf");
		new PrintTempCardTask(Swt.filePrinter(pdf), "Green Club", "GC01", "C123456", "Anna", "Rossi").run();
		String page = Swt.pdfPages(pdf).get(0);
		// The order is fixed: the two header lines, the club, the surname, the name, then the card
		// code, all upper-cased except the code.
		assertTrue(page.contains("TEMPORARY CARD\nSHOW IT AT THE DESK\nGREEN CLUB\nROSSI\nANNA\nC123456"));
	}

	@Test
	void tournamentTicketWithoutLogoPrintsItsBarcodeAndTournamentRow() throws Exception {
		Path pdf = dir.resolve("ticket.pdf");
		new PrintTicketTask(Swt.filePrinter(pdf), "Green Club", null, "Sunday Cup", "C123456", "Anna", "Rossi",
				"100").run();
		assertEquals(1, Swt.pdfPages(pdf).size());
		try (PDDocument doc = Loader.loadPDF(pdf.toFile())) {
			// A scale of 2 renders at 144 dpi, because PDF user space has 72 units per inch, which
			// is the figure the underline length uses.
			BufferedImage page = new PDFRenderer(doc).renderImage(0, 2f);
			int width = page.getWidth();
			int height = page.getHeight();
			RGBLuminanceSource source = new RGBLuminanceSource(width, height,
					page.getRGB(0, 0, width, height, null, 0, width));
			// TRY_HARDER lets the reader find the barcode even though the ticket is turned on the
			// page.
			assertEquals("C123456", new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
					Map.of(DecodeHintType.TRY_HARDER, true)).getText());
			// The ticket is turned a quarter right, so its underlines stand upright on the page, more
			// than three inches long at 144 dpi. The name, value and tournament rows each have one;
			// the tournament row's is its lowest edge, so it prints only if the whole row fits.
			int underlines = 0;
			boolean inLine = false;
			for (int x = 0; x < width; x++) {
				int run = 0;
				int longest = 0;
				for (int y = 0; y < height; y++) {
					// A pixel counts as dark when its blue channel is below 200, and any light
					// pixel ends the run.
					run = (page.getRGB(x, y) & 0xff) < 200 ? run + 1 : 0;
					longest = Math.max(longest, run);
				}
				// Only the first column of a thick line is counted, because inLine stays true
				// across the columns that follow it.
				if (longest > 3 * 144 && !inLine) {
					underlines++;
				}
				inLine = longest > 3 * 144;
			}
			assertEquals(3, underlines);
		}
	}

	@Test
	void barcodeCaptionStandsUnderTheBars() throws Exception {
		// A 360 by 120 barcode with its caption switched on.
		BufferedImage barcode = PlatformUtil.generateBarcode("C123456", 360, 120, true);
		// a white row parts the bars from the caption
		boolean bars = false;
		boolean gap = false;
		boolean caption = false;
		for (int y = 0; y < barcode.getHeight(); y++) {
			boolean white = true;
			for (int x = 0; x < barcode.getWidth(); x++) {
				white &= (barcode.getRGB(x, y) & 0xff) > 200;
			}
			// Once a dark row has set bars, a white row sets gap, and any dark row after that
			// proves a caption. White rows that only trail the bars leave caption false.
			caption |= !white && gap;
			bars |= !white;
			gap |= white && bars;
		}
		assertTrue(caption);
	}

	@Test
	void tasksPrintOneAfterAnotherInOneRun() throws Exception {
		Path ticket = dir.resolve("1.pdf");
		Path registration = dir.resolve("2.pdf");
		Path breakUp = dir.resolve("3.pdf");
		// Three tasks in one JVM, each with its own printer and file, must each finish a complete
		// PDF.
		new PrintTicketTask(Swt.filePrinter(ticket), "Club", null, "Cup", "C1", "A", "B", "1").run();
		new PrintRegistrationTask(Swt.filePrinter(registration), "Club", null, "GC01", "Cup", null, "A", "B", 1L,
				null, null, 1, 1, false, null, null, false, false, false, "C1", null, null, null, null).run();
		new PrintRegistrationTask(Swt.filePrinter(breakUp), "Club", "GC01", "Cup", null, "A", "B", 1L, 1, 1, "C1",
				2, 2).run();
		assertEquals(1, Swt.pdfPages(ticket).size());
		assertTrue(Swt.pdfPages(registration).get(0).contains("CLUB"));
		assertTrue(Swt.pdfPages(breakUp).get(0).contains("New assignment"));
	}

	@Test
	void footerPlaceholdersExpandThenCutTo44() throws Exception {
		Path pdf = dir.resolve("footer.pdf");
		new PrintAdditionTask(Swt.filePrinter(pdf), "Club", null, "Cup", null, "A", "B", 1L, PrintAdditionTask.Type.ao,
				1, null, null, "C1", null, null, "Paid [date] at [time], thanks for playing with us", false, false).run();
		// The date is built the same way, as Joda's short form in the default locale. The time is
		// left unchecked because the minute may change between printing and this line.
		String date = DateTimeFormat.shortDate().print(DateTime.now());
		String line = Arrays.stream(Swt.pdfPages(pdf).get(0).split("\n")).filter(l -> l.startsWith("Paid"))
				.findFirst().orElseThrow();
		assertTrue(line.startsWith("Paid " + date + " at "));
		// The expanded line is cut to exactly 44 characters.
		assertEquals(44, line.length());
	}

	@Test
	void additionTypeFromNameIgnoresCase() {
		assertEquals(PrintAdditionTask.Type.ao, PrintAdditionTask.Type.fromName("AO"));
		assertEquals(PrintAdditionTask.Type.dc, PrintAdditionTask.Type.fromName("dC"));
		// An unknown name gives null and does not throw.
		assertNull(PrintAdditionTask.Type.fromName("xx"));
	}
}
