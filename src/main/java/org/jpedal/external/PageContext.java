/*
 * Holds the per-document settings and handlers that callers store and read under integer keys
 * through setParameter and getParameter. A static block checks the classpath once for optional
 * classes and resources. initRenderer builds a FormRenderer, the XFA subclass by reflection when
 * it is present, gives it the XFA mode and any font mapping, then wraps it with the loader in a
 * new PageDecoder. getParameter(3) reads from that renderer, so it needs initRenderer first. reset
 * drops every reference, including the object store, and disposes the renderer.
 */
package org.jpedal.external;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.Map;

import org.jpedal.io.ObjectReader;
import org.jpedal.model.PageDecoder;
import org.jpedal.forms.render.FormRenderer;
import org.jpedal.model.forms.fonts.FontMapping;
import org.jpedal.io.ObjectStore;
import org.jpedal.model.loading.PageLoader;
import org.jpedal.i.f.PdfObject;
import org.jpedal.render.GlyphRenderer;
import org.jpedal.utils.LogWriter;

@SuppressWarnings("UnusedDeclaration")
public class PageContext {

    /**
     * Set once when the class loads, from resource lookups that return null when absent;
     * xfaAvailable has no getter but drives the constructor, initRenderer and renderXfaImage.
     */
    private static final boolean xfaAvailable, formVuAvailable, examplesAvailable, ulcAvailable;

    static{

        boolean testAvail=false;
        try {
            // Presence is judged by a non-null stream, which is closed at once; an IOException on
            // close still leaves the flag as found.
            InputStream res =PageContext.class.getResourceAsStream("/com/ulcjava/base/application/ULCTextComponent.class");
            testAvail=res!=null;

            if(res!=null)
                res.close();
        } catch (IOException e) {
            LogWriter.writeLog(e);
        }

        ulcAvailable = testAvail;

        // Each flag checks only that the resource exists; nothing is loaded or instantiated here.
        testAvail = PageContext.class.getResource("/org/jpedal/objects/acroforms/AcroRendererXFA.class")!=null;
        xfaAvailable=testAvail;

        testAvail = PageContext.class.getResource("/org/jpedal/examples/html/FormVu.class")!=null;
        formVuAvailable=testAvail;

        testAvail = PageContext.class.getResource("/idrviewer/examples/complete/index.html")!=null;
        examplesAvailable=testAvail;

        // result of this lookup is not used
        PageContext.class.getResource("/org/jpedal/examples/JPedal.class");

    }

    public static boolean isFormVuAvailable(){
            return formVuAvailable;
        }

    public static boolean isExamplesAvailable(){
            return examplesAvailable;
        }

    public static boolean isUlcAvailable(){
            return ulcAvailable;
        }

    private ResourceProvider externalSource;
		private Object formData, userData, extraData;
		/**
		 * Stored as given by key 9 but handed out only as a read-only view.
		 */
		private Map<Integer,Object> properties;
		/**
		 * Created in the constructor, replaced through key 5 and set to null by reset, after which
		 * getObjectStore returns null until key 5 sets it again.
		 */
		private ObjectStore objectStore;
		private FormRenderer renderer;
		private FontMapping fontMapping;
		private ErrorTracker errorTracker;
		private GlyphRenderer renderState;

		private ResourceProvider fontHandler;
		private ResourceProvider cursorHandler;
		private ResourceProvider mouseHandler;
		private ResourceProvider viewHandler;
		private ResourceProvider imageHandler;
		private ResourceProvider annotationHandler;
		private ResourceProvider formHandler;

		private PageLoader pageLoader;
		private PageDecoder pageDecoder;

		/**
		 * xfaMode starts true whenever the XFA class was found and is pushed into the renderer by
		 * initRenderer; neither flag is cleared by reset.
		 */
		private boolean xfaMode, printMode;

    public PageContext(){
			objectStore = new ObjectStore();

        if(xfaAvailable)
            xfaMode=true;
		}

	/**
	 * Keys 12 and 13 are registered even when their handlers are null; key 31 is registered only
	 * once an error tracker has been set.
	 */
	public final void registerHandlers(final ExternalHandlers handlers) {
		handlers.addExternalHandler(12,this.viewHandler);
		handlers.addExternalHandler(13,this.formHandler);
		if(errorTracker!=null)
			handlers.addExternalHandler(31,this.errorTracker);
        }

    /**
     * Each key casts the value to its field type, so a wrong type throws ClassCastException, and a
     * null for keys 28 or 29 fails on unboxing. An unmatched key throws only when no external
     * source is set; for example setParameter(x, 7) throws "Unknown type=7", but with key 39 set
     * the call is silently ignored.
     */
    public final void setParameter(final Object value, final int key)
	{
        switch(key)
		{
            case 4:
				formData = value;
				break;
            case 3:
				fontMapping = (FontMapping) value ;
				break;
            case 9:
				this.properties = (Map<Integer,Object>) value;
				break;
            case 5:
				objectStore = (ObjectStore) value;
				break;
            case 6:
				pageLoader = (PageLoader) value;
				break;
            case 31:
				errorTracker = (ErrorTracker) value;
				break;
            case 20:
				renderState = (GlyphRenderer) value;
				break;
            case 11:
				extraData = value;
				break;
            case -4:
				this.userData = value;
				break;
            case 12:
				this.viewHandler = (ResourceProvider) value;
				break;
            case 21:
				this.annotationHandler = (ResourceProvider) value;
				break;
            case 18:
				this.cursorHandler = (ResourceProvider) value;
				break;
            case 19:
				this.mouseHandler = (ResourceProvider) value;
				break;
            case 29:
				this.printMode = (Boolean) value;
				break;
            case 14:
				this.fontHandler = (ResourceProvider) value;
				break;
            case 15:
				this.imageHandler = (ResourceProvider) value;
				break;
            case 13:
				this.formHandler = (ResourceProvider) value;
				break;
            case 28:
				this.xfaMode = (Boolean) value;
				break;
            case 39:
				this.externalSource = (ResourceProvider) value;
				break;

			default:
				if(externalSource==null)
					throw new IllegalArgumentException("Unknown type="+key);
		}
	}

    public final Object getParameter(final int key)
	{

        switch(key)
		{
            case 4:
				return formData;
            case 6:
				return this.pageLoader;
            case 11:
				return this.extraData;
            case -4:
				return this.userData;
            // Key 24 has no statements of its own, so it falls through and returns the same
            // read-only properties view as key 9.
            case 24:

			case 9:
				return this.properties==null? null: Collections.unmodifiableMap(this.properties);
            case 13:
				return formHandler;
            case 12:
				return viewHandler;
            case 21:
				return annotationHandler;
            case 18:
				return cursorHandler;
            case 19:
				return mouseHandler;
            case 14:
				return fontHandler;
            case 15:
				return imageHandler;
            case 31:
				return this.errorTracker;
            // Read from the renderer, not from the fontMapping field, so this throws
            // NullPointerException before initRenderer or after reset; a mapping set through key 3
            // reaches the renderer only in initRenderer.
            case 3:
				return renderer.getFontMapping();
            case 20:
				return renderState;


				// Any other key, including keys 5, 28, 29 and 39 that setParameter accepts,
				// returns the external source's custom data whatever the key, or throws when none
				// is set.
				default:
					if(externalSource!=null)
						return externalSource.getCustomData();
					else
						throw new IllegalArgumentException("Unknown type "+key);
		}

	}

	public final PageDecoder getPageDecoder() {
		return pageDecoder;
	}

	/**
	 * The renderer is disposed before the reference is dropped; pageDecoder is also cleared, so
	 * initRenderer is needed again before decoding.
	 */
	public final void reset() {
		externalSource=null;
		userData=null;
		formData=null;
		errorTracker=null;
		pageLoader=null;
		fontMapping=null;
		extraData=null;
		mouseHandler=null;
		viewHandler=null;
		formHandler=null;
		fontHandler=null;
		properties=null;
		imageHandler=null;
		annotationHandler=null;
		cursorHandler=null;
		renderState=null;
		pageDecoder = null;
		if(renderer != null)
		renderer.dispose();
        renderer = null;
        objectStore = null;
	}

	public final FormRenderer getRenderer() {
		return renderer;
	}

	public final ObjectStore getObjectStore() {
		return objectStore;
	}

	/**
	 * Any failure to find or construct the XFA class is logged and falls back to a plain
	 * FormRenderer. The mode is set before init, and font mapping is applied only when one was
	 * stored. The decoder is built last so that it holds the fully set-up renderer.
	 */
	public final void initRenderer(final PageLoader loader) {

        if(xfaAvailable){
                try {
                    Class<?> newLoader = Class.forName("org.jpedal.objects.acroforms.AcroRendererXFA");
                    final Constructor<?> ct = newLoader.getDeclaredConstructor();
                    renderer = (FormRenderer) ct.newInstance();
                } catch (Exception e) {
                    LogWriter.writeLog("[PDF] Unable to instance XFA "+e);
                    renderer=new FormRenderer();
                }
            }else{
               renderer = new FormRenderer();
            }

		renderer.setXfaMode(xfaMode);

		renderer.init();

		  FontMapping fontData = fontMapping;
          if(fontData !=null){

            renderer.setFontMapping(fontData);

          }

		pageDecoder = new PageDecoder(loader, renderer);
	}

	/**
	 * The XFA instance is created and discarded; if construction throws, the static image call is
	 * skipped. The result is null when XFA is absent or any step throws.
	 */
	public static BufferedImage renderXfaImage(PdfObject imageObject,ObjectReader objectReader, PdfObject fieldObject,
						   int fieldWidth, int fieldHeight, int scaledFontSize, int clipW,
						   int clipH, float rotation) {

        BufferedImage img=null;

        if(xfaAvailable){
                try {
                    Class<?> newLoader = Class.forName("org.jpedal.objects.acroforms.AcroRendererXFA");
                    final Constructor<?> ct = newLoader.getDeclaredConstructor();
                    ct.newInstance();
                    img=FormRenderer.getXfaImage(imageObject,objectReader, fieldObject, fieldWidth, fieldHeight, scaledFontSize, clipW,  clipH,rotation);

                } catch (Exception e) {
                    LogWriter.writeLog("[PDF] Unable to instance XFA "+e);
                }
            }
        return img;
    }

}
