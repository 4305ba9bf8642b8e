/*
 * Shows a resizable, read-only window with the localized license text and underlines two localized
 * link strings inside it. `open` builds the shell through `createContents`, makes a Close event
 * dispose it, and shows it. `open` runs no event loop, so it returns at once and the caller's loop
 * drives the dialog. The starting size comes from the screen DPI, and the window can never shrink
 * below 640x480.
 */
package it.ralnelio.cm.platform;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public final class LicenseDialog extends Dialog {

	private Shell shell;
	private final Image icon;

	public LicenseDialog(Shell parent, Image icon) {
		super(parent, SWT.CLOSE | SWT.MIN | SWT.RESIZE);
		this.icon = icon;
	}

	public void open() {
		createContents();
		// Disposing on Close frees the shell together with its StyledText, since nothing else
		// holds or disposes them.
		shell.addListener(SWT.Close, e -> shell.dispose());
		shell.open();
	}

	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setText(PlatformUtil.getString("license.title"));
		shell.setImage(icon);
		shell.setMinimumSize(new Point(640, 480));

		Point size = getDpiAwareSize();
		shell.setSize(size);
		shell.setLayout(new FillLayout());

		String text = PlatformUtil.getString("license.text");
		String link1 = PlatformUtil.getString("license.link1");
		String link2 = PlatformUtil.getString("license.link2");
		StyledText styledText = new StyledText(shell, SWT.READ_ONLY | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
		styledText.setMargins(5, 5, 5, 5);
		styledText.setJustify(true);
		styledText.setText(text);

		StyleRange style = new StyleRange();
		style.underline = true;
		style.underlineStyle = SWT.UNDERLINE_LINK;

		// Pairs of start offset and length, one pair per link. Each link string must occur in the
		// text, and only its first occurrence is styled.
		int[] ranges = new int[] { text.indexOf(link1), link1.length(), text.indexOf(link2), link2.length() };
		// The same StyleRange object serves both ranges; it carries only the link-style underline.
		StyleRange[] styles = new StyleRange[] { style, style };
		styledText.setStyleRanges(ranges, styles);
	}

	private Point getDpiAwareSize() {
		// Uses the default display's horizontal DPI. For example, 192 gives 1200x900, 144 gives
		// 800x600, and 96 gives 640x480.
		int dpi = Display.getDefault().getDPI().x;
		int w, h;
		if (dpi > 180) {
			w = 1200;
			h = 900;
		} else if (dpi > 120) {
			w = 800;
			h = 600;
		} else {
			w = 640;
			h = 480;
		}
		return new Point(w, h);
	}

}
