package com.calsavan.spin.api.coreapi.jni;

import com.calsavan.spin.api.coreapi.Resource;
import com.calsavan.spin.api.coreapi.ResourceRemovedListener;

public class ResourceRemovedCallback extends Callback implements ResourceRemovedListener {
	
	public ResourceRemovedCallback() { 
	}

    public native void resourceRemoved(Resource resource);

}
