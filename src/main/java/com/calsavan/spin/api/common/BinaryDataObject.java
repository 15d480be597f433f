package com.calsavan.spin.api.common;

import java.io.InputStream;

public class BinaryDataObject {
	
	private long size;
	private long checksum;
	private InputStream data;
	
	public BinaryDataObject(InputStream text, long size) {
		this.data = text;
		this.size = size;
	}
	
	public BinaryDataObject(InputStream text, long size, long checksum) {
		this.data = text;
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
	
	public void setInputStream(InputStream text){
		this.data = text;
	}
}
