package com.calsavan.util.swt;

import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;

/**
 * Image utilities.  Example: create transparent image.
 *
 */
public class ImageUtils {

    /**
     * Create a transparent image using SWT.
     * 
     * @param display Display
     * @param imageData ImageData for RGB image desired
     * @param maskData ImageData for grayscale image for masking transparency
     * @return The Image instance
     */
    public static Image createTransparentImage(
            final Device display,
            final ImageData imageData,
            final ImageData maskData) {

        RGB[] maskRgbs = maskData.getRGBs();
        
        final ImageData transparentImageData = (ImageData) imageData.clone();
        // Clearing the transparent pixel and the global alpha lets the per-pixel alpha set below
        // take effect.
        transparentImageData.transparentPixel = -1;
        transparentImageData.alpha = -1;


        for (int y = 0; y < imageData.height; y++) {
            for (int x = 0; x < imageData.width; x++) {
                transparentImageData.setAlpha(
                        x,
                        y,
                        maskRgbs[ maskData.getPixel(x, y) ].red);
            }
        }

        Image img = new Image(
            display,
            transparentImageData);

        return img;
    }
}
