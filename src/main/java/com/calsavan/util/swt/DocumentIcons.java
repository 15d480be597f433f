package com.calsavan.util.swt;

import java.util.Hashtable;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;

/**
 * A cache of icons for document tables.
 * 
 */
public class DocumentIcons {
		
	/**
	 * One cache per Display, since an image can only be used on the display that created it.
	 */
	protected static Hashtable imageRegistryTable = new Hashtable();
	
	protected final Display display;
	protected final ImageRegistry imageRegistry;
	
	
	private DocumentIcons(Display display) {
		assert display != null;
		this.display = display;
		this.imageRegistry = new ImageRegistry(display);
		// The "" entry holds the generic icon, used whenever the system gives no program or image
		// for an extension.
		this.imageRegistry.put(
				"", 
				ImageDescriptor.createFromFile(DocumentIcons.class, 
						"genericdocument.gif")
				);
	}
	
	/**
	 * Get an icon for a file extension
	 * (provided by the system) as an SWT image.
	 * 
	 * @param name The extension to get the image for
	 * @return An image for the file on this system
	 */
	public static Image getImage(String name) {
		// Must be called on a UI thread; this is only checked when assertions are enabled.
		Display display = Display.getCurrent();
		assert display != null;
		DocumentIcons instance;
		synchronized (imageRegistryTable) {
			instance = (DocumentIcons)imageRegistryTable.get(display);
			if (instance == null) {
				instance = new DocumentIcons(display);
				imageRegistryTable.put(display, instance);
			}
		}
		return instance.get(name);
	}
	
	private synchronized Image get(String extension) {
		
		Image image = this.imageRegistry.get(extension);
		
		if (image == null) {
			
			Program p = Program.findProgram(extension);
			
			if (p != null) {
									
				ImageData imgData = p.getImageData();
				if (imgData != null)
					image = new Image(this.display, imgData);
			}
			
			if (image == null)
				image = this.imageRegistry.get("");
			
			// Fallbacks are cached as well, so each extension is passed to Program.findProgram at
			// most once per display.
			this.imageRegistry.put(extension, image);
				
		}
		
		return image;
	}
}
