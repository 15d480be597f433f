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
 * A Canvas that displays three images inside itself.  The left and right images
 * are static.  The middle image can repeat the image within a space between
 * the left and right images.  The height of the widget used for horizontal tiling
 * is determined by the middle image.
 * 
 *
 */
public class HorizontallyTiledImages extends Canvas {

    private final Image leftImage;
    private final Image middleImage;
    private final Image rightImage;
    
    /**
     * Create an instance of HorizontallyTiledImages.
     * 
     * @param parent The parent composite for this widget
     * @param style The style bits as required by Canvas
     * @param lImage The image drawn at the left edge
     * @param mImage The (repeatable) image to tile horizontally
     * @param rImage The image drawn at the right edge
     */
    public HorizontallyTiledImages(Composite parent, int style, Image lImage, Image mImage, Image rImage) {
        super(parent, style);
        this.leftImage = lImage;
        this.middleImage = mImage;
        this.rightImage = rImage;
        addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) { HorizontallyTiledImages.this.paintControl(e); }
        });
    }
    
    void paintControl(PaintEvent e) {
        GC gc = e.gc;
        Rectangle clipRect = getClientArea();

        int lImageWidth = this.leftImage.getBounds().width;
        int mImageWidth = this.middleImage.getBounds().width;
        int rImageWidth = this.rightImage.getBounds().width;
        int mImageHeight = this.middleImage.getBounds().height;
        
        // Shrinks the rectangle to the middle region. Example: client width 200, left 10, right 12
        // gives a region starting at x 10 with width 178.
        clipRect.x += lImageWidth;
        clipRect.width -= lImageWidth+rImageWidth;
        
        // Draw left and right images
        for (int y=0; y<clipRect.height; y+=mImageHeight) {
            gc.drawImage(this.leftImage, clipRect.x-lImageWidth, clipRect.y+y);
            gc.drawImage(this.rightImage, clipRect.x+clipRect.width, clipRect.y+y);
        }
        // Clipping keeps the last middle tile from drawing over the right image.
        gc.setClipping(clipRect);
        for (int y=0; y<clipRect.height; y+=mImageHeight) {
            // The middle image must have nonzero width and height for these loops to end.
            for (int x=0; x<clipRect.width; x+=mImageWidth) {
                gc.drawImage(this.middleImage, clipRect.x+x, clipRect.y+y);
            }
        }
    }
    
    /**
     * The preferred width covers only the two edge images, so the middle shows only when the
     * layout gives extra room.
     */
    public Point computeSize(int xwidth, int height, boolean changed) {
        int w = this.leftImage.getBounds().width + this.rightImage.getBounds().width;
        int h = this.middleImage.getBounds().height;
        
        return new Point(w,h);
    }
}
