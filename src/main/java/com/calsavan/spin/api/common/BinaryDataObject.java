/*
 * Holds a stream of binary data together with its declared size and an optional checksum, each of
 * which can be replaced later through a setter.
 */
package com.calsavan.spin.api.common;

import java.io.InputStream;

public class BinaryDataObject {
	
	private long size;
	/**
	 * Stays 0 when the two-argument constructor is used, until setChecksum is called.
	 */
	private long checksum;
	private InputStream data;
	
	public BinaryDataObject(InputStream data, long size) {
		this.data = data;
		this.size = size;
	}
	
	public BinaryDataObject(InputStream data, long size, long checksum) {
		this.data = data;
		this.size = size;
		this.checksum = checksum;
	}
	
	public long getSize() {
		return size;
	}
	
	public InputStream getInputStream(){
		return data;
	}

	public long getChecksum() {
		return checksum;
	}
	
	public void setChecksum(long checksum) {
		this.checksum = checksum;
	}
	
	public void setSize(long size) {
		this.size = size;
	}
	
	public void setInputStream(InputStream data){
		this.data = data;
	}
}
