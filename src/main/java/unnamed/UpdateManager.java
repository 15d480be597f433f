package unnamed;

import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.common.TDProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipFile;

/**
 * <p>The software update manager.</p>
 *
 * <p>The components of this installation are the <code>version.&lt;name&gt;</code>
 * properties, each reported as <code>&lt;name&gt;-&lt;version&gt;</code>
 * (e.g. <code>spin-1.00.1000</code>).</p>
 *
 * <p>On the version authority the update packages are zip files in the
 * <code>updates</code> folder of the installation: <code>&lt;name&gt;-&lt;version&gt;.zip</code>
 * updates that component version only.
 * A received package is stored and handed to the upgrade wizard, which unpacks
 * it into the <code>setup</code> folder and runs the installer.</p>
 */
public class UpdateManager {

	private static UpdateManager instance;
	private static final Object instanceLock = new Object();

	private static final String VERSION_PREFIX = "version.";

	private UpdateManager() {
	}

	public static UpdateManager getInstance() {
		if (instance == null) {
			synchronized (instanceLock) {
				if (instance == null) {
					instance = new UpdateManager();
				}
			}
		}
		return instance;
	}

	/**
	 * @return the versions of the installed components as &lt;name&gt;-&lt;version&gt;
	 */
	public Vector getComponentVersions() {
		Vector components = new Vector();
		Enumeration keys = TDProperties.getInstance().getProperties().propertyNames();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			if (key.startsWith(VERSION_PREFIX)) {
				components.add(key.substring(VERSION_PREFIX.length()) + "-"
						+ TDProperties.getInstance().getProperty(key));
			}
		}
		return components;
	}

	/**
	 * Finds the update package for a peer with the given component versions.
	 *
	 * @param components component versions as &lt;name&gt;-&lt;version&gt;
	 * @return the package, or null when there is none
	 */
	public ZipFile findUpdatePackage(Vector components) throws IOException {
		File dir = new File(System.getProperty("user.dir") + File.separator + "updates");

		for (int i = 0; i < components.size(); i++) {
			String component = (String) components.get(i);
			// only plain file names inside the updates folder
			if (!new File(component).getName().equals(component)) {
				continue;
			}
			File file = new File(dir, component + ".zip");
			if (file.isFile()) {
				Log.dev("UpdateManager", "Update package for " + component + ": " + file.getName());
				return new ZipFile(file);
			}
		}
		Log.dev("UpdateManager", "No update package for " + components);
		return null;
	}

	/**
	 * Receives an update package and runs the upgrade wizard with it.
	 *
	 * @param in the zipped update package
	 * @param version the version the package updates to
	 * @return true if a whole package was received and the wizard ran the update
	 */
	public boolean applyUpdate(InputStream in, String version) {
		File file = null;
		OutputStream out = null;
		try {
			file = File.createTempFile("update", ".zip");
			file.deleteOnExit();
			out = new FileOutputStream(file);

			byte[] buf = new byte[8192];
			int count;
			while ((count = in.read(buf)) >= 0) {
				out.write(buf, 0, count);
				if (in instanceof ProgressInputStream) {
					UiNotifier.getInstance().setProgress(((ProgressInputStream) in).percent());
				}
			}
			out.close();
			out = null;

			// a truncated or damaged download has no readable zip directory
			new ZipFile(file).close();
			Log.dev("UpdateManager", "Received update package " + version + ": " + file.length() + " bytes");

			return new TestUpgrade(version, file.length(), new FileInputStream(file)).updated;
		} catch (Throwable t) {
			Log.err("UpdateManager", "Problem applying update " + version);
			Log.err("UpdateManager", t);
			return false;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				in.close();
			} catch (IOException silent) {
			}
		}
	}
}
