/*
 * Passes its input, output folder and output-mode options straight to the HTML5 converter,
 * building the HTML conversion options from the given string map.
 */
package org.jpedal.examples;

import java.io.File;
import java.util.Map;

import org.jpedal.examples.html.PDFtoHTML5Converter;
import org.jpedal.render.output.OutputModeOptions;
import org.jpedal.render.output.html.HTMLConversionOptions;

public class BuildVuConverter extends PDFtoHTML5Converter {

	/**
	 * For supplying PDF bytes without a file
	 */
	public BuildVuConverter(byte[] input, File outputDir, Map<String,String> images, OutputModeOptions outputOpts) {
		super(input,outputDir, new HTMLConversionOptions(images), outputOpts);
	}
	
	/**
	 * Same as the byte form, but the PDF comes from the given file.
	 */
	public BuildVuConverter(File inputPdf, File outputDir, Map<String,String> images, OutputModeOptions outputOpts) {
		super(inputPdf,outputDir, new HTMLConversionOptions(images), outputOpts);
	}
}
