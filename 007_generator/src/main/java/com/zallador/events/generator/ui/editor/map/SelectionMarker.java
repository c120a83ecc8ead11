/*
 * Draws an arrow icon in the first-column cell of one MapRow to mark the current table row.
 * fillFirstColumnCellMap pairs each table item with the uiModel row at the same index and records
 * its first-column bounds under the row's UUID, and getCell turns those bounds back into a
 * ViewerCell. setSelectionMarker clears the old arrow, rebuilds that map and draws the new one,
 * remembering the row so refresh can redraw it.
 */
package com.zallador.events.generator.ui.editor.map;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ColorDescriptor;
import org.eclipse.jface.resource.DeviceResourceManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TableItem;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class SelectionMarker {

    private List<MapRow> uiModel;
    private TableViewer viewer;

    /**
     * Null until a marker is first placed; getCell then finds no rectangle, so clearing it does
     * nothing.
     */
    private Object lastMarker;

    private final Image arrowRight;

    DeviceResourceManager resourceManager;

    /**
     * Maps each row's UUID to its first-column bounds; it is stale after rows change until
     * fillFirstColumnCellMap runs again.
     */
    private Map<Object, Rectangle> firstColumnCellMap = new LinkedHashMap<>();

    public SelectionMarker(List<MapRow> uiModel, TableViewer viewer) {
        this.uiModel = uiModel;
        this.viewer = viewer;

        this.resourceManager = new DeviceResourceManager(Display.getCurrent());

        arrowRight = getImage("icons/Arrow.right.16.gif");
    }

    private Image getImage(String pathName) {
        ImageDescriptor imageDescriptor = createArrowRightImageDescriptor(pathName);
        ImageData imageData = imageDescriptor.getImageData();
        Color whiteColor = resourceManager.createColor(ColorDescriptor.createFrom(new RGB(255, 255, 255)));
        int transparentPixel = imageData.palette.getPixel(whiteColor.getRGB());
        imageData.transparentPixel = transparentPixel;

        return resourceManager.createImage(ImageDescriptor.createFromImageData(imageData));
    }

    /**
     * With refresh, the viewer repaints every row, dropping the drawn arrows; without it, each
     * row's image is cleared through positions from the last map fill.
     */
    public void removeOldSelectionMarker(boolean refresh) {
        if (refresh) {
            viewer.refresh();
        } else {
            for (MapRow entry : uiModel) {
                clearSingleMarker(entry.getTableItem());
            }
        }
    }

    /**
     * Clear the marker of an item object.
     * 
     * @param markerItem The item object to clear a marker for.
     */
    private void clearSingleMarker(Object markerItem) {
        ViewerCell cellMarker = getCell(markerItem);
        if (cellMarker != null) {
            cellMarker.setImage(null);
        }
    }

    public void setSelectionMarker(Object item, boolean isRefresh) {
        if (isRefresh) {
            // Clear all markers if a refresh occurs.
            removeOldSelectionMarker(true);
        }
        // Clear the last marker.
        clearSingleMarker(lastMarker);
        // Rebuild the cell position map.
        fillFirstColumnCellMap();
        // If the row has no recorded cell, nothing is drawn and lastMarker keeps the previous row.
        ViewerCell cellMarker = getCell(item);
        if (cellMarker != null) {
            cellMarker.setImage(arrowRight);
            lastMarker = item;
        }
    }

    public void refresh() {
        viewer.refresh();
        // Bounds can shift after a refresh, so the map is rebuilt before the remembered row gets
        // its arrow again.
        fillFirstColumnCellMap();
        ViewerCell cellMarker = getCell(lastMarker);
        if (cellMarker != null) {
            cellMarker.setImage(arrowRight);
        }
    }

    private static ImageDescriptor createArrowRightImageDescriptor(String path) {
        final Bundle bundle = FrameworkUtil.getBundle(SelectionMarker.class);
        final URL url = FileLocator.find(bundle, new Path(path), null);
        return ImageDescriptor.createFromURL(url);
    }

    public void fillFirstColumnCellMap() {
        firstColumnCellMap.clear();
        TableItem[] items = viewer.getTable().getItems();
        for (int i = 0; i < items.length; i++) {
            TableItem tableItem = items[i];
            // Relies on table items appearing in uiModel order and never outnumbering it, since
            // item i is paired with uiModel.get(i).
            MapRow mapRow = uiModel.get(i);
            this.firstColumnCellMap.put(mapRow.getTableItem(), tableItem.getBounds(0));// 0 --> First column
        }
    }

    private ViewerCell getCell(Object tableItem) {
        ViewerCell cell = null;
        Rectangle rectangle = firstColumnCellMap.get(tableItem);
        if (rectangle != null) {
            // The cell is found again by its top-left corner; for bounds with x=0 and y=40 the
            // viewer is asked for the cell at (0,40).
            Point point = new Point(rectangle.x, rectangle.y);
            cell = viewer.getCell(point);
        }
        return cell;
    }

    /**
     * Releases the arrow image and the white color, so markers cannot be drawn after this.
     */
    public void dispose() {
        resourceManager.dispose();
    }
}
