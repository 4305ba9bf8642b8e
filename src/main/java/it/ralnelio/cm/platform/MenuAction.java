/*
 * Selection listener that also carries a menu label and an accelerator, both of which can be
 * changed after construction. The one-argument constructor stores -1 as the accelerator.
 * Subclasses supply the selection behaviour by overriding the adapter's empty methods.
 */
package it.ralnelio.cm.platform;

import org.eclipse.swt.events.SelectionAdapter;

public abstract class MenuAction extends SelectionAdapter {
	private String text;
	private int accelerator;

	public MenuAction(String text, int accelerator) {
		this.text = text;
		this.accelerator = accelerator;
	}
	
	public MenuAction(String text) {
		this(text, -1);
	}
	
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getAccelerator() {
		return accelerator;
	}

	public void setAccelerator(int accelerator) {
		this.accelerator = accelerator;
	}
}
