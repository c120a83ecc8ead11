package com.zallador.events.generator.ui.helper;

import com.zallador.events.generator.ui.util.WidgetUtil;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Utility class for UI layout calculations.
 */
public final class UiHelper {

	private UiHelper() {
	}

	/**
	 * Calculates text width for a given table viewer and a content
	 * @param tableViewer table viewer to calculate text width
	 * @param content a text content to calculate its width
	 * @return the string width
	 */
	public static int calculateTextWidth(TableViewer tableViewer, String content) {
		final Font font = tableViewer.getTable().getFont();

		// temporary widgets used only for measuring, disposed below
		final Composite temp = new Composite(tableViewer.getTable().getParent(), SWT.NONE);

		// A bordered single-line field is measured so that its border width matches a real input
		// field.
		final Text inputField = WidgetUtil.createText(temp, (SWT.BORDER | SWT.SINGLE), ""); //$NON-NLS-1$

		// The font is set before the GC is created so that text is measured in the table's font.
		inputField.setFont(font);
		final int borderWidth = inputField.getBorderWidth();
		final GC gc = new GC(inputField);
		final Point textExtent = gc.textExtent(content);

		final int width = textExtent.x;

		// The measuring widgets are disposed in reverse order of creation.
		gc.dispose();
		inputField.dispose();
		temp.dispose();

		// Fixed 15-pixel padding, so border 2 and text 80 give a width of 97.
		int margin = 15;
		return borderWidth + width + margin;
	}

}
