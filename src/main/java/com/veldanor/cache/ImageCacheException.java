/*
 * Checked exception that carries only a detail message for image cache errors.
 */
package com.veldanor.cache;

public class ImageCacheException extends Exception {
	private static final long serialVersionUID = 997874306474290980L;

	public ImageCacheException(String detailMessage) {
		super(detailMessage);
	}
	
}
