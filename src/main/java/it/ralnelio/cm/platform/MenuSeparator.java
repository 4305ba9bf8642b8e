/*
 * Menu entry with empty text whose accelerator field holds `SWT.SEPARATOR` instead of a key code.
 */
package it.ralnelio.cm.platform;

import org.eclipse.swt.SWT;

public class MenuSeparator extends MenuAction {

	public MenuSeparator() {
		super("", SWT.SEPARATOR);
	}

}
