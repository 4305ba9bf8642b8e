package it.ralnelio.cm.platform;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Display;

/**
 * Test helpers for SWT on the test thread's Display: event loop, GTK's "Print to File" printer and
 * the pages of the PDF it writes.
 */
final class Swt {

	private Swt() {
	}

	static Display display() {
		return Display.getDefault();
	}

	/** Runs the event loop until the condition holds, failing after ten seconds. */
	static void spinUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting on the event loop");
			}
			if (!display().readAndDispatch()) {
				display().timerExec(20, () -> { });
				display().sleep();
			}
		}
	}

	/** GTK's "Print to File" printer, set to write a PDF to the given file. */
	static PrinterData filePrinter(Path pdf) {
		// GTK lists its printers only once a Display exists
		display();
		PrinterData data = Arrays.stream(Printer.getPrinterList())
				.filter(p -> "GtkPrintBackendFile".equals(p.driver)).findFirst()
				.orElseThrow(() -> new AssertionError("No Print to File printer"));
		data.printToFile = true;
		data.fileName = pdf.toString();
		return data;
	}

	/** Waits until GTK has written the PDF, then gives the text of each page. */
	static List<String> pdfPages(Path pdf) throws IOException {
		spinUntil(() -> isComplete(pdf));
		List<String> pages = new ArrayList<>();
		try (PDDocument doc = Loader.loadPDF(pdf.toFile())) {
			PDFTextStripper stripper = new PDFTextStripper();
			for (int i = 1; i <= doc.getNumberOfPages(); i++) {
				stripper.setStartPage(i);
				stripper.setEndPage(i);
				pages.add(stripper.getText(doc));
			}
		}
		assertTrue(pages.size() > 0);
		return pages;
	}

	private static boolean isComplete(Path pdf) {
		try {
			return Files.exists(pdf) && new String(Files.readAllBytes(pdf), "ISO-8859-1").contains("%%EOF");
		} catch (IOException ex) {
			return false;
		}
	}
}
