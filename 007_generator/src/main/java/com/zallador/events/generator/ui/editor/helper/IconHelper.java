/*
 * Loads an image from the bundle that holds SelectionMarker, makes its white palette entry
 * transparent, and returns it as an Image owned by a device resource manager. The manager is tied
 * to the display of the constructing thread, and every image and color it creates lives until
 * dispose is called.
 */
package com.zallador.events.generator.ui.editor.helper;

import com.zallador.events.generator.ui.editor.map.SelectionMarker;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ColorDescriptor;
import org.eclipse.jface.resource.DeviceResourceManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Loads icons from the bundle for a given path, with white pixels drawn as transparent.
 */
public class IconHelper {

    private DeviceResourceManager resourceManager;

    public IconHelper() {
        resourceManager = new DeviceResourceManager(Display.getCurrent());
    }

    public Image getIcon(String pathName) {
        final Bundle bundle = FrameworkUtil.getBundle(SelectionMarker.class);
        final URL url = FileLocator.find(bundle, new Path(pathName), null);
        ImageDescriptor imageDescriptor = ImageDescriptor.createFromURL(url);
        ImageData imageData = imageDescriptor.getImageData();
        // The white color is also allocated by the manager, so it is freed together with the
        // images on dispose.
        Color whiteColor = resourceManager.createColor(ColorDescriptor.createFrom(new RGB(255, 255, 255)));
        int transparentPixel = imageData.palette.getPixel(whiteColor.getRGB());
        // Pixels carrying white's palette value are skipped when the image is drawn, so the
        // background shows through them.
        imageData.transparentPixel = transparentPixel;

        return resourceManager.createImage(ImageDescriptor.createFromImageData(imageData));
    }

    public void dispose() {
        this.resourceManager.dispose();
    }

}
