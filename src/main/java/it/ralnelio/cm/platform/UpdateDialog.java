/*
 * Shows an application-modal update notice with the app name, the version in bold, a scrollable
 * read-only description sized by screen DPI, and a download line. A placeholder substring in that
 * line is styled as a link, and clicks open linkUrl through Program.launch. open builds the
 * contents, packs and shows the shell, then returns without running an event loop.
 */
package it.ralnelio.cm.platform;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.mihalis.opal.utils.SWTGraphicUtil;

public final class UpdateDialog extends Dialog {

	private final Image icon;
	private final String appName;
	private final String versionText;
	private final String descrText;
	private final String linkUrl;
	/**
	 * The shell is null until open calls createContents, and a new one is built on each open.
	 */
	private Shell shell;

	public UpdateDialog(Shell parent, Image icon, String appName, String version, String description, String url) {
		super(parent);
		this.icon = icon;
		this.appName = appName;
		this.versionText = version;
		this.descrText = description;
		this.linkUrl = url;
	}

	public void open() {
		createContents();
		// Closing disposes the shell and with it every child widget.
		shell.addListener(SWT.Close, (e) -> shell.dispose());
		shell.pack();
		shell.open();
	}

	private void createContents() {
		shell = new Shell(getParent(), SWT.APPLICATION_MODAL | SWT.MIN | SWT.CLOSE);
		shell.setText(PlatformUtil.getString("update.title"));
		shell.setImage(icon);
		shell.setMinimumSize(new Point(640, 480));

		StyleRange linkStyle = new StyleRange();
		linkStyle.underline = true;
		linkStyle.underlineStyle = SWT.UNDERLINE_LINK;

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		shell.setLayout(gridLayout);

		GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		Label header = new Label(shell, SWT.NONE);
		header.setText(PlatformUtil.getString("update.header", appName));
		header.setLayoutData(gridData);

		gridData = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		Label version = new Label(shell, SWT.NONE);
		version.setText(versionText);
		// The bold font copies the name, height and style of the label's first FontData and is
		// registered with addDisposer against the shell.
		FontData fontData = version.getFont().getFontData()[0];
		Font font = new Font(shell.getDisplay(), fontData.getName(), fontData.getHeight(), fontData.getStyle() | SWT.BOLD);
		SWTGraphicUtil.addDisposer(shell, font);
		version.setFont(font);
		version.setLayoutData(gridData);

		gridData = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		Label changes = new Label(shell, SWT.NONE);
		changes.setText(PlatformUtil.getString("update.changes"));
		changes.setLayoutData(gridData);

		gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.grabExcessVerticalSpace = true;
		gridData.grabExcessHorizontalSpace = true;
		gridData.widthHint = 640;
		gridData.heightHint = 480;
		// The 640 by 480 hints set just above are overwritten by these DPI-based values.
		Point size = getDpiAwareSize();
		gridData.widthHint = size.x;
		gridData.heightHint = size.y;

		StyledText styledText = new StyledText(shell, SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
		styledText.setMargins(5, 5, 5, 5);
		styledText.setJustify(true);
		styledText.setText(descrText);
		styledText.setAlwaysShowScrollBars(false);
		styledText.setLayoutData(gridData);

		String textWithLink = PlatformUtil.getString("update.download");
		String linkPlace = PlatformUtil.getString("update.downloadLinkPlaceholder");

		gridData = new GridData(SWT.CENTER, SWT.CENTER, true, false);
		styledText = new StyledText(shell, SWT.READ_ONLY);
		styledText.setMargins(5, 5, 5, 5);
		styledText.setText(textWithLink);
		// The range is the placeholder's first occurrence in the text and its length.
		styledText.setStyleRanges(new int[] { textWithLink.indexOf(linkPlace), linkPlace.length() }, new StyleRange[] { linkStyle });
		// Add listener for the link
		styledText.addListener(SWT.MouseDown, (e) -> {
			Program.launch(linkUrl);
		});
		styledText.setLayoutData(gridData);
	}

	/**
	 * For example, 96 dpi gives 640x480, 144 gives 800x600 and 192 gives 1200x900; exactly 120
	 * still gives 640x480 and exactly 180 gives 800x600.
	 */
	private Point getDpiAwareSize() {
		int dpi = Display.getDefault().getDPI().x;
		int w, h;
		if (dpi > 180) {
			// 200% or 4K
			w = 1200;
			h = 900;
		} else if (dpi > 120) {
			// 150%
			w = 800;
			h = 600;
		} else {
			// 100%
			w = 640;
			h = 480;
		}
		return new Point(w, h);
	}
}
