package com.zallador.events.console.ui;

import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Finds the controls of a tab or page, and clicks buttons as a user would.
 */
final class Controls {

	private Controls() {
	}

	/** The first control below the parent, depth first, that passes the test. */
	static Control find(Composite parent, Predicate<Control> test) {
		// Depth first and pre-order: a composite is tested before its own children.
		for (Control control : parent.getChildren()) {
			if (test.test(control)) {
				return control;
			}
			if (control instanceof Composite) {
				Control found = find((Composite) control, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The control whose data "name" is the given name. */
	static Control named(Composite parent, String name) {
		// Matches the "name" data the tabs set on their controls. Controls without data never
		// match.
		return find(parent, control -> name.equals(control.getData("name")));
	}

	/** Sets a radio button or check box and sends the selection event. */
	static void select(Control button, boolean selected) {
		((Button) button).setSelection(selected);
		// setSelection sends no event by itself, so the tab's listeners run only through this.
		button.notifyListeners(SWT.Selection, null);
	}
}
