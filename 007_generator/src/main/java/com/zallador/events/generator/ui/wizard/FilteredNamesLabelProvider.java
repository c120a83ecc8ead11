/*
 * Renders each String element of a viewer cell and, when a filter is set, shows in bold the
 * regions the filter reports as matching.
 */
package com.zallador.events.generator.ui.wizard;

import com.zallador.events.generator.ui.util.EventTypeNameFilter;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Font;

/**
 * This provider shows the parts of the event type names that match the filter in bold.
 */
public class FilteredNamesLabelProvider extends StyledCellLabelProvider {

    private Font boldFont;
    private EventTypeNameFilter filter;

  public FilteredNamesLabelProvider(EventTypeNameFilter filter) {
        this.boldFont = JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
        this.filter = filter;
  }

  @Override
  public void update(ViewerCell cell) {
    String text = (String) cell.getElement();
    cell.setText(text);

    if (this.filter != null) {
        // Regions come as (start, length) pairs. For example, {0, 3, 5, 2} gives two bold ranges,
        // covering characters 0 to 2 and 5 to 6.
        int[] regions = this.filter.getMatchingRegions(text);

        if ((regions != null) && (regions.length > 0)) {
            StyleRange[] ranges = new StyleRange[regions.length / 2];
            StyleRange range;
            for (int i = 0; i < regions.length; i += 2) {
                range = new StyleRange(regions[i], regions[i + 1], null, null);
                range.font = this.boldFont;
                ranges[i / 2] = range;
            }
            cell.setStyleRanges(ranges);
        } else {
            // With no match, a single unstyled range covering the text replaces any ranges left
            // from an earlier update of the cell.
            cell.setStyleRanges(new StyleRange[] { new StyleRange(0, text.length(), null, null) });
        }
    }

    // Called last so that the text and ranges set above are painted.
    super.update(cell);
  }
}
