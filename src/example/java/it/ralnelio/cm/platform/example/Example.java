package it.ralnelio.cm.platform.example;

import it.ralnelio.cm.platform.DongleHelper;
import it.ralnelio.cm.platform.DongleNotFoundException;
import it.ralnelio.cm.platform.LicenseDialog;
import it.ralnelio.cm.platform.PrintTempCardTask;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The library as the program uses it: checks for the licence dongle, prints a temporary card to a
 * PDF through GTK's "Print to File" printer and opens the licence window, which closes by itself
 * after ten seconds.
 */
public final class Example {

	private Example() {
	}

	public static void main(String[] args) throws Exception {
		Path pdf = Paths.get(args.length > 0 ? args[0] : "target/temp-card.pdf").toAbsolutePath();
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			DongleHelper.checkAttachedDongles(null);
		} catch (DongleNotFoundException ex) {
			System.out.println("No dongle attached (" + ex.getMessage() + ")");
		}
		System.out.println("Licence: " + DongleHelper.getType() + ", app code " + DongleHelper.getAppCode());

		PrinterData printer = Arrays.stream(Printer.getPrinterList())
				.filter(p -> "GtkPrintBackendFile".equals(p.driver)).findFirst()
				.orElseThrow(() -> new IllegalStateException("GTK's Print to File printer is missing"));
		printer.printToFile = true;
		printer.fileName = pdf.toString();
		new PrintTempCardTask(printer, "Green Club", "GC01", "C123456", "Anna", "Rossi").run();

		new LicenseDialog(shell, null).open();
		display.timerExec(10_000, shell::dispose);
		// runs until the licence window is closed or the time is up
		while (display.getShells().length > 1) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// GTK writes the PDF at the latest when the display goes
		display.dispose();
		System.out.println("Temporary card printed to " + pdf);
	}
}
