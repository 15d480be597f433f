/*
 * Progress listener whose progress, success and failure handlers are all native; it has only the
 * inherited constructor.
 */
package com.calsavan.spin.api.coreapi.jni;

import com.calsavan.util.ProgressListener;

public class ProgressCallback extends Callback implements ProgressListener {
	
	public native void progress(Object object, double percentage);
    public native void succeeded(Object object);
	public native void failed(Object object);
}
