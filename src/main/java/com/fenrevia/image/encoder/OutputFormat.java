/*
 * Lists the image formats an encoder can be asked to write.
 */
package com.fenrevia.image.encoder;

public enum OutputFormat{
	BMP, GIF, HEIC, JPEG2000, JPEG, PDF, PNG, TIFF, WEBP 
}
