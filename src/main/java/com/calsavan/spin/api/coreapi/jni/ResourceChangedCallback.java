package com.calsavan.spin.api.coreapi.jni;

import com.calsavan.spin.api.coreapi.Resource;
import com.calsavan.spin.api.coreapi.ResourceChangedListener;

public class ResourceChangedCallback extends Callback implements ResourceChangedListener {
	public ResourceChangedCallback() { 
	    }
	 
	   public native void resourceChanged(Resource resource); 
}
