package com.calsavan.util.swt;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Display a single horizontal image.
 *
 */
public class HorizontalImage extends Canvas {

    private final Image image;
    
    /**
     * Create an instance of HorizontalImage.
     * 
     * @param parent The parent composite for this widget
     * @param style The style bits as required by Canvas
     * @param image The image to display
     */
    public HorizontalImage(Composite parent, int style, Image image) {
        super(parent, style);
        this.image = image;
        addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) { HorizontalImage.this.paintControl(e); }
        });
    }
    
    /**
     * Draws the image once, unscaled, at the top-left of the client area.
     */
    void paintControl(PaintEvent e) {
        GC gc = e.gc;
        Rectangle clipRect = getClientArea();

        // Draw image

        gc.drawImage(this.image, clipRect.x, clipRect.y);
    }
    
    /**
     * The preferred size is always the image size; the width and height hints are ignored.
     */
    public Point computeSize(int xwidth, int height, boolean changed) {
        int w = this.image.getBounds().width;
        int h = this.image.getBounds().height;
        
        return new Point(w,h);
    }
}
