/*
 * Draws one form field or annotation by running its appearance stream through the page decoder.
 * renderForm first applies the exclusion mode read from a system property. It then takes the
 * appearance from the field's appearance dictionary, or builds one from the field value, or hands
 * the field to AnnotationPainter. Next it works out a transform and a clip from the field's
 * bounding box and the stream's own box and matrix, and decodes the stream under a fresh graphics
 * state. The page's graphics state is put back on every exit.
 */
package org.jpedal.formimage;

import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;

import com.fenrevia.image.heic.encoder.ImageTypeDetector;
import org.jpedal.exception.PdfException;
import org.jpedal.image.jpeg.JpegImageDecoder;
import org.jpedal.io.PdfFileReader;
import org.jpedal.io.annotations.appearance.AppearanceGenerator;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.TextState;
import org.jpedal.objects.forms.draw.AnnotationPainter;
import org.jpedal.objects.forms.text.TextStreamBuilder;
import org.jpedal.objects.pdf.AppearanceStates;
import org.jpedal.objects.pdf.FormObject;
import org.jpedal.i.f.PdfObject;

/**
 * Draws the appearance stream of a form field or annotation through the page decoder,
 * applying its transform and clip.
 */
public final class FormImageRenderer {

	/**
	 * Transform built from the stream matrix and the box fit; renderForm installs it as the CTM,
	 * and it is kept after the call returns.
	 */
	private float[][] matrix;
	private Area clip;

	/**
	 * Set once when the class loads and shared by every instance; a missing, empty or unknown
	 * property value leaves ExcludeNone.
	 */
	private static ExclusionMode MODE;

	static {
		String override = System.getProperty("org.jpedal.removeForms");
		if (override != null && !override.isEmpty()) {
			try {
				// Enum.valueOf needs the exact constant name, so for example ExcludeForms works
				// but excludeforms falls back to ExcludeNone.
				MODE = ExclusionMode.fromName(override);
			} catch (IllegalArgumentException e) {
				MODE = ExclusionMode.ExcludeNone;
			}
		} else {
			MODE = ExclusionMode.ExcludeNone;
		}
	}

	/**
	 * Renders a form field or annotation into the graphics engine,
	 * applying appearance stream, transforms, and clipping.
	 */
	public final void renderForm(final PdfStreamDecoder current, final FormObject formObj,
								  final boolean isImageMask, final PdfObject subtypeObj) throws PdfException {

		// Honor exclusion mode (-Dorg.jpedal.removeForms=...)
		if (MODE != ExclusionMode.ExcludeNone) {
			boolean draw;
			switch (MODE) {
				case ExcludeFormsAndAnnotations:
					draw = false;
					break;
				case ExcludeAnnotations: {
					int ft = formObj.getNameConstant(608780341);
					// In this mode only items that match both the name constant and the -1 integer
					// test are skipped; everything else is drawn.
					draw = !(ft == 1044266837 && formObj.getInt(5668) == -1);
					break;
				}
				case ExcludeForms:
					// ExcludeForms is the opposite test: only items whose integer value is -1 are
					// drawn.
					draw = formObj.getInt(5668) == -1;
					break;
				default:
					draw = true;
			}
			if (!draw) return;
		}

		final RenderState state = current.renderState;
		final int pageIndex = state.getPageIndex();
		final int subtype = formObj.getNameConstant(1147962727);

		if (subtype == 1919840408) {
			// This subtype goes to AnnotationPainter and returns before the graphics state is
			// swapped, so the try block below never runs for it.
			AnnotationPainter.paint(formObj, current.renderer, pageIndex, current.pageData.getRotation(pageIndex));
            return;
		}

		final GraphicsState savedState = current.graphicsState;
		// A fresh state keeps the appearance stream from inheriting the page's CTM, clip or text
		// state; the finally block restores the saved state.
		current.graphicsState = new GraphicsState();
		state.markRendered(true);
		try {

		final boolean[] flags = formObj.getCharacteristics();

		// Drawing happens only when characteristics 0, 1 and 5 are all false and the subtype is
		// not the excluded constant; otherwise the method ends with the state restored.
		if(!flags[0] && !flags[1] && !flags[5] && formObj.getNameConstant(1147962727)!= 1061176672){

		FormObject form = formObj;

		PdfFileReader curr = current.reader;

		PdfObject normalAppearance = null;

		final PdfObject ap = form.getDictionary(4384), mk = form.getDictionary(7451);
		if (ap != null && ap.getDictionary(30) != null || mk != null && mk.getDictionary(25) != null) {
			String state2 = form.getName(4387);
			Object[] objectData = AppearanceStates.resolve(form, curr.getFileAccess());

			// resolve returns three entries: when the current state name equals the normal
			// on-state, entry 0 becomes the new on-state name and entry 1 is drawn; in any other
			// case entry 2 is drawn.
			if (state2 != null && state2.equals(form.getNormalOnState())) {
				form.setNormalOnState((String) objectData[0]);
				normalAppearance = (PdfObject) objectData[1];
			} else {
				normalAppearance = (PdfObject) objectData[2];
			}
		}

		// a stream with marked content but no text operators is dropped when the field has a text value
		if (normalAppearance != null) {
			final byte[] raw = normalAppearance.getBytes();
			if (raw != null) {
				final String stream = new String(raw);
				final String dictText = form.getTextStreamValue(38);

				// Clearing the appearance here makes the generation branch below rebuild it from
				// the field's text value.
				if (!stream.isEmpty() && stream.contains("BMC") && !stream.contains("BT") && dictText != null && !dictText.isEmpty()) {
					normalAppearance = null;
				}
			}
		}

		if (normalAppearance == null) {

			if (subtype == 980909433) {
				AppearanceGenerator.generate(form, curr);

				PdfObject AP2 = form.getDictionary(4384);

				// Assumes generate leaves an appearance dictionary on the form; the stream is read
				// back from the same key that was checked above.
				normalAppearance = AP2.getDictionary(30);
			} else {

				//generate Text stream
				String content = form.getTextStreamValue(38);

				byte[] streamData = form.getTextStreamBytes(5137);

				//create stream from the field data
				if (streamData != null) {

					TextStreamBuilder textStream = new TextStreamBuilder(form, 0, curr, subtypeObj);

					textStream.readFormValues(form);

					int fieldType;
					// When the field type is -1 the integer value decides; otherwise types 7, 8
					// and 9 keep the stored stream bytes instead of the text value.
					if (content != null && !content.isEmpty() && ((fieldType = form.getFieldType()) == -1
							? form.getInt(5668) != 1197118
							: fieldType != 8 && fieldType != 9 && fieldType != 7)) {
						textStream.setText(content);

						normalAppearance = textStream.build();
					} else {
						normalAppearance = textStream.build();
						normalAppearance.setDecodedStream(streamData);
					}
				}

				// Used only when no appearance exists and there are no stream bytes either, so the
				// annotation is still painted.
				if (normalAppearance == null && streamData == null && subtype == 607471684) {
					AnnotationPainter.paint(form, current.renderer, pageIndex, current.pageData.getRotation(pageIndex));
				}
			}

		}

		if (normalAppearance != null) {

			// The stream is resolved before its resources and arrays are read.
			curr.checkResolved(normalAppearance);

			//save stream
			PdfObject pdfObjStream = normalAppearance;

			PdfObject Resources = normalAppearance.getDictionary(2004251818);
			if (Resources != null) {
				current.readResources(Resources, false);
			}

			float[] BBox = form.getFloatArray(573911876);

			// For stream objects of type 129 the field's bounding rectangle replaces the box, with
			// its width and height stored in positions 2 and 3.
			if (pdfObjStream != null && pdfObjStream.getObjectType() == 129) {
				Rectangle r = formObj.getBoundingRectangle();

				if (r != null) {
					BBox = new float[]{r.x, r.y, r.width, r.height};
				}
			}

			if (BBox == null) {
				// A unit box keeps the later arithmetic going when the form has no box.
				BBox = new float[]{0, 0, 1, 1};
			}

			BBox = normalizeRect(BBox);
			float x = BBox[0];
			float y = BBox[1];

			float[] Rotation = pdfObjStream.getFloatArray(1145198201);
			float[] matrix3 = Rotation;

			if (matrix3 != null) {
				//normalize
				float[] Matrix = normalizeRect(pdfObjStream.getFloatArray(303185736));

				//reset a rotated stream matrix on an unrotated page
				if (Rotation[1] > 0 && Rotation[2] < 0 && BBox[1] > 0 && BBox[3] > 0 && pdfObjStream.getNameConstant(1147962727) == 373244477) {

					RenderState state3 = current.renderState;
					final int pageIndex2 = state3.getPageIndex();
					int pageRotation = current.pageData.getRotation(pageIndex2);
					if (pageRotation == 0) {
						// The rotated matrix is replaced by the identity shifted back by the
						// stream box origin, but only when the page itself has no rotation.
						Rotation = new float[]{1, 0, 0, 1, -Matrix[0], -Matrix[1]};
					}
				}
				matrix3 = Rotation;

				float[][] Matrix2 = {{matrix3[0], matrix3[1], 0}, {matrix3[2], matrix3[3], 0}, {matrix3[4], matrix3[5], 1}};

				/**
				 * calculate the Scale to fit the Rect. Some forms include
				 * a Matrix to scale box and need to invert the calculated
				 * fit to map to square box - invertFit
				 */
				float bboxWidth = Math.abs(BBox[2] - BBox[0]);
				float bboxHeight = Math.abs(BBox[3] - BBox[1]);
				float matrixWidth = Math.abs(Matrix[2] - Matrix[0]);
				float matrixHeight = Math.abs(Matrix[3] - Matrix[1]);
				// Scale that maps the stream box onto the field box; for example a 200 by 20 field
				// over a 100 by 10 stream box gives a fit of 2 by 2.
				float[] fit = new float[]{bboxWidth / matrixWidth, bboxHeight / matrixHeight};

				// When both off-diagonal terms are nonzero the stream is turned a quarter, so its
				// width is matched against the field's height.
				if (matrix3[1] != 0 && matrix3[2] != 0) { //rotated so swap sizes
					fit = new float[]{bboxWidth / matrixHeight, bboxHeight / matrixWidth};
				}

				//allow for rounding issues
				if (Math.abs(1 - fit[0]) < 0.01) {
					fit[0] = 1;
				}

				if (Math.abs(1 - fit[1]) < 0.01) {
					fit[1] = 1;
				}


				float[] ty = {BBox[0] - (Matrix[0] * fit[0]), BBox[1] - (Matrix[1] * fit[1])};

				// The translation depends on the orientation; in the unrotated case, field x 100,
				// stream x 0 and matrix offset 0 give a translation of 100.
				if (matrix3[0] > 0 && matrix3[3] > 0) { //in same orientation
					ty = new float[]{BBox[0] - (matrix3[4] * fit[0]) - (Matrix[0] * fit[0]),
							BBox[1] - (matrix3[5] * fit[1]) - (Matrix[1] * fit[1])};
				} else if (matrix3[0] < 0 && matrix3[3] < 0) { //opposite orientation
					ty = new float[]{BBox[0] - (Matrix[0] * fit[0]),
							BBox[1] - (Matrix[1] * fit[1])};
				} else if (matrix3[1] > 0 && matrix3[2] < 0) { //90 degree
					ty = new float[]{BBox[2] - (matrix3[4] * fit[0]) + (Matrix[1] * fit[0]),
							BBox[1] - (matrix3[5] * fit[1]) - (Matrix[0] * fit[1])};
				} else if (matrix3[1] < 0 && matrix3[2] > 0) { //270 degree
					ty = new float[]{BBox[0], BBox[1]};
				}

				matrix = new float[][]{{fit[0], 0, 0}, {0, fit[1], 0}, {ty[0], ty[1], 1}};

				//apply resize to original matrix
				matrix = ImageTypeDetector.multiply(Matrix2, matrix);
			}

			/**
			 * set clip shape
			 */
			if (Rotation != null) {
				// With a matrix present, the clip is the field box with 2 units of slack added to
				// its width and height.
				clip = new Area(new Rectangle((int) BBox[0], (int) BBox[1], (int) (BBox[2] - BBox[0] + 2), (int) (BBox[3] - BBox[1] + 2)));
			} else {
				x = BBox[0]; //re-read values
				y = BBox[1];
				float width = BBox[2];
				float height = BBox[3];

				if (normalAppearance != null) {

					float[] offsets = new float[]{0, 0, 0, 0};

					/**
					 * find offsets
					 */
					PdfObject AP = form.getDictionary(4384);
					if (AP != null) {
						PdfObject dictToUse = AP.getDictionary(30);
						if (dictToUse != null) {

							String state2 = form.getName(4387);
							Object[] objectData = AppearanceStates.resolve(form, current.reader.getFileAccess());

							if (state2 != null && state2.equals(form.getNormalOnState())) {
								form.setNormalOnState((String) objectData[0]);
								dictToUse = (PdfObject) objectData[1];
							} else {
								dictToUse = (PdfObject) objectData[2];
							}

							if (dictToUse != null) {
								offsets = dictToUse.getFloatArray(303185736);
								if(offsets==null)
									offsets =new float[]{0, 0, 0, 0};

							}
						}

					}

					/**
					 * scale BBox
					 */

					float[] Matrix = normalAppearance.getFloatArray(303185736);

					if (Matrix != null){

						// The scale is field size over the stream matrix size; field 10,20 to
						// 110,70 over 0,0,50,25 gives 2 by 2, shifted to 10 and 20 minus the
						// appearance offsets.
						float scaleX = (width - x) / (Matrix[2] - Matrix[0]);
						if (scaleX < 0) {
							scaleX = -scaleX;
						}

						float scaleY = (height - y) / (Matrix[3] - Matrix[1]);
						if (scaleY < 0) {
							scaleY = -scaleY;
						}

						current.graphicsState.CTM = new float[][]{{scaleX, 0, 0}, {0, scaleY, 0}, {x - offsets[0], y - offsets[1], 1}};
					} else{
						current.graphicsState.CTM = new float[][]{{1, 0, 0}, {0, 1, 0}, {x, y, 1}};
					}

				} else {

					if (form.getNameConstant(1147962727) == 1654331) {

						current.graphicsState.CTM = new float[][]{{1, 0, 0}, {0, 1, 0}, {x - BBox[0], y - BBox[1], 1}};
					} else {
						current.graphicsState.CTM = new float[][]{{1, 0, 0}, {0, 1, 0}, {x, y, 1}};
					}

				}

				// In this branch the clip is built from x and y plus entries 2 and 3 taken as
				// width and height.
				clip = new Area(new Rectangle((int) BBox[0], (int) BBox[1], (int) BBox[2], (int) BBox[3]));

			}

			if (matrix3 != null) {
				// When a stream matrix exists, the transform built above replaces any CTM set in
				// the clip branch, and x and y are taken from its translation row.
				current.graphicsState.CTM = matrix;

				x = current.graphicsState.CTM[2][0];
				y = current.graphicsState.CTM[2][1];
			}

			/**
			 * create new gstate with new clip and scaling
			 */
			Area viewClip = ImageTypeDetector.copyArea(clip);
			byte[] dataToPrint = normalAppearance.getBytes();

			GraphicsState oldGS = savedState;

			if (viewClip != null) {
				current.graphicsState.setClip(new Area(viewClip));
			}

			// The renderer gets the clipped state before decoding and the cleared state
			// afterwards, with the last argument marking which of the two calls it is.
			current.renderer.setGraphicsState(current.graphicsState, null, false);

			TextState savedTextState = savedState.getTextState();
			current.graphicsState.setTextState(new TextState());

			if (isImageMask) {

				int w = (int) (BBox[2] - BBox[0]);
				int h = (int) (BBox[3] - BBox[1]);

				if (w > 0 && h > 0) {
					// The mask is drawn only when the box has a positive width and height.
					BufferedImage newImage = JpegImageDecoder.renderMask(pdfObjStream, 0, w, h, current.reader, current.pageData.getRotation(pageIndex), current.getScale());

					//create transform in same state to image
					current.graphicsState.CTM = new float[][]{{newImage.getWidth() / 4, 0, 0}, {0, newImage.getHeight() / 4, 0}, {0, 0, 1}};
					current.graphicsState.x = x;
					current.graphicsState.y = y;

					current.graphicsState.CTM[2][0] = x;
					current.graphicsState.CTM[2][1] = y;

					int alphaMode = -2;
					if (form.isAlphaMask()) {
						// Alpha masks are drawn with -3 instead of -2.
						alphaMode = -3;
					}

					//copy image into buffer
					current.renderer.drawImage(current.renderState.getPageIndex(), newImage, current.graphicsState, false, form.getObjectRefID(), alphaMode);
				}

			} else if (dataToPrint != null) {

				current.decodeStream(dataToPrint, false, false);
			}

			current.graphicsState.setClip((Area) null);
			current.renderer.setGraphicsState(current.graphicsState, null, true);

			//put graphics state back as we may change it
			current.graphicsState = oldGS;
			current.graphicsState.setTextState(savedTextState);
		}
		}
		} finally {
			current.graphicsState = savedState;
		}
	}

	/**
	 * Sorts each coordinate pair so the smaller value comes first, swapping inside the given array
	 * and returning that same array.
	 */
	private static float[] normalizeRect(float[] BBox) {
		//if points reverse so lowest first
		if (BBox[1] > BBox[3]) {
			float tmp = BBox[1];
			BBox[1] = BBox[3];
			BBox[3] = tmp;
		}
		if (BBox[0] > BBox[2]) {
			float tmp = BBox[0];
			BBox[0] = BBox[2];
			BBox[2] = tmp;
		}
		return BBox;
	}

	/**
	 * Which form fields and annotations are skipped when drawing,
	 * read from the org.jpedal.removeForms system property.
	 */
	enum ExclusionMode {

		/**
		 * Nothing is skipped.
		 */
		ExcludeNone,

		ExcludeForms,

		ExcludeAnnotations,

		/**
		 * All form fields and annotations are skipped.
		 */
		ExcludeFormsAndAnnotations;

		public static ExclusionMode[] allValues() {
			// Returns a copy each time, so a caller cannot change the order seen by other callers.
			return values().clone();
		}

		public static ExclusionMode fromName(String name) {
			// Throws IllegalArgumentException for a name that matches no constant; the static
			// initializer catches this and uses ExcludeNone.
			return Enum.valueOf(ExclusionMode.class, name);
		}
	}
}
