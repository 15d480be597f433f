/*
 * Loads and caches GIF icons kept beside this class, with one ImageRegistry for each Display held
 * in a static table. The static get(String) finds or creates the cache for the calling thread's
 * Display and calls doGet. doGet builds each image once, using a matching _mask.gif for
 * transparency when one exists. get(Person) maps a person's account, identity and connection state
 * to one of the icon names below.
 */
package com.calsavan.util.swt;

import com.calsavan.spin.api.coreapi.ConnectionStatus;
import com.calsavan.spin.api.coreapi.Person;

import java.util.Hashtable;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

/**
 * A cache of icons.
 *
 */
public class IconCache {

	/**
	 * Icon names are resource paths without an extension; doGet appends .gif and _mask.gif.
	 */
	public static final String iconPersonOff = "icons/person_off";
    public static final String iconPersonConnecting = "icons/person_connecting";
    public static final String iconPersonConnected = "icons/person_connected";
    public static final String iconPersonOn = "icons/person_on";
    public static final String iconPersonMe = "icons/person_me";
    public static final String iconPersonTemporary = "icons/person_temporary";
    public static final String iconApp16 = "icons/app16";
    public static final String iconApp32 = "icons/app32";
    public static final String iconApp48 = "icons/app48";

    /**
     * Maps each Display to its IconCache, because an image belongs to the display it was created
     * on.
     */
    private static Hashtable imageRegistryTable = new Hashtable();

    private ImageRegistry imageRegistry;
    private Display display;

    /**
     * Create an instance of IconCache.
     */
    public IconCache(Display display) {
        this.display = display;
        this.imageRegistry = new ImageRegistry(display);

    }

    /**
     * Get an icon from the cache. If the icon has been initialized, return
     * it. Otherwise, load the icon and add it to the cache before returning
     * it.
     *
     * @param name The icon name
     * @return The Image value
     */
    public synchronized static Image get(String name) {
        // Must be called on a thread that owns a Display: elsewhere getCurrent gives null, and
        // Hashtable.get throws NullPointerException on a null key.
        Display display = Display.getCurrent();
        IconCache instance = (IconCache) imageRegistryTable.get(display);
        if (instance == null) {
            instance = new IconCache(display);
            imageRegistryTable.put(display, instance);
        }
        return instance.doGet(name);
    }

    private synchronized Image doGet(String name) {

        Image image = this.imageRegistry.get(name);

        if (image == null) {

            ImageDescriptor np = ImageDescriptor.createFromFile(IconCache.class,
                name + ".gif");
            ImageData imgData = null;

            // When a mask exists, ImageUtils turns the mask's red channel into per-pixel alpha;
            // otherwise the GIF is used as it is.
            if (this.getClass().getResource(name + "_mask.gif") != null) {
            	imgData = np.getImageData();
                ImageData maskData = ImageDescriptor.createFromFile(
                    IconCache.class,
                    name + "_mask.gif").getImageData();

                image = ImageUtils.createTransparentImage(
                    this.display,
                    imgData,
                    maskData);
            }
            else {
            	image = np.createImage(this.display);
            }
            // Caching by name means each icon file is read at most once per display.
            this.imageRegistry.put(name, image);
        }

        return image;
    }

    public static Image get(Person p) {

    	// Checks run in priority order: no account, then the current person, then connection
    	// state, then the online flag.
    	if (!p.hasAccount()) {
    		return get(iconPersonTemporary);
    	}

    	if (Person.getCurrentPerson() == p) {
    		return get(iconPersonMe);
    	}

        ConnectionStatus connection = p.getConnectionStatus();

        if (connection == ConnectionStatus.CONNECTING) {
            return get(iconPersonConnecting);
        } else if (connection == ConnectionStatus.DIRECT) {
            return get(iconPersonConnected);
        } else if (connection == ConnectionStatus.RELAYED) {
            return get(iconPersonConnected);
        }

        if (p.isOnline()) {
        	return get(iconPersonOn);
        }

        // Fallback for people with none of the listed connection states who are not online.
        return get(iconPersonOff);
    }

}
