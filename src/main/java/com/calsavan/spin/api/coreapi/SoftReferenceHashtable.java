/*
 * Maps keys to values held through SoftReference, so the garbage collector may drop values under
 * memory pressure while the key stays in the map. The backing Hashtable is created lazily on the
 * first put, and every method synchronizes on the instance. Lookups treat a cleared reference the
 * same as an absent entry.
 */
package com.calsavan.spin.api.coreapi;

import java.lang.ref.SoftReference;
import java.util.Hashtable;

public class SoftReferenceHashtable {

	protected Hashtable hashtable;

	public synchronized boolean containsKey(Object key) {
		if (hashtable == null) {
			return false;
		}
		// A key whose value was collected, or was stored as null, reports false even though the
		// entry remains.
		return hashtable.containsKey(key) && get(key) != null;
	}

	public synchronized Object get(Object key) {
		if (key == null)
			return null;
		if (hashtable == null)
			return null;
		SoftReference softReference = (SoftReference) hashtable.get(key);
		if (softReference != null)
			return softReference.get();
		return null;
	}

	public synchronized Object put(Object key, Object value) {
		assert key != null;
		if (hashtable == null) {
			hashtable = new Hashtable();
		}
		SoftReference softBox = new SoftReference(value);
		// The previous value is returned only if its reference has not yet been cleared; otherwise
		// null is returned.
		SoftReference oldSoftBox = (SoftReference) hashtable.put(key, softBox);
		if (oldSoftBox != null) {
			return oldSoftBox.get();
		}
		return null;

	}

	public synchronized Object remove(Object key) {
		assert key != null;
		if (hashtable == null) {
			return null;
		}

		SoftReference softReference = (SoftReference) hashtable.remove(key);
		if (softReference != null) {
			return softReference.get();
		}
		return null;
	}
}
