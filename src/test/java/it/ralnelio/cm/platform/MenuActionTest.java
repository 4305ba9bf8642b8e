/*
 * Builds an SWT drop-down menu from a MenuAction and a MenuSeparator the way the program's menus
 * are built. It then fires the first item by hand to show that the action itself serves as the
 * item's selection listener.
 */
package it.ralnelio.cm.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class MenuActionTest {

	@Test
	void menuIsBuiltFromActionsAndSeparators() {
		List<String> ran = new ArrayList<>();
		// The action records its own text when selected, so the list shows exactly which action
		// ran and how often.
		MenuAction print = new MenuAction("Print", SWT.MOD1 + 'P') {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ran.add(getText());
			}
		};
		Shell shell = new Shell(Swt.display());
		Menu menu = new Menu(shell, SWT.DROP_DOWN);
		// as the program's menus are built: a separator is told apart by its accelerator
		for (MenuAction action : new MenuAction[] { print, new MenuSeparator() }) {
			if (action.getAccelerator() == SWT.SEPARATOR) {
				new MenuItem(menu, SWT.SEPARATOR);
			} else {
				MenuItem item = new MenuItem(menu, SWT.PUSH);
				item.setText(action.getText());
				item.setAccelerator(action.getAccelerator());
				item.addSelectionListener(action);
			}
		}
		// Sending Selection directly calls widgetSelected with no user input.
		menu.getItem(0).notifyListeners(SWT.Selection, new Event());
		// The loop gives item 1 the SEPARATOR style bit only when getAccelerator returned
		// SWT.SEPARATOR.
		assertEquals(SWT.SEPARATOR, menu.getItem(1).getStyle() & SWT.SEPARATOR);
		assertEquals(List.of("Print"), ran);
		shell.dispose();
	}
}
