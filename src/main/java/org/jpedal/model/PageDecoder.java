package org.jpedal.model;

import org.jpedal.forms.render.FormRenderer;
import org.jpedal.model.loading.PageLoader;

/**
 * Decodes the form fields of pages: the page source and the form renderer it works with.
 */
public class PageDecoder {

    private final PageLoader loader;
    private final FormRenderer renderer;

    /** A decoder over a page source and a form renderer. */
    public PageDecoder(final PageLoader loader, final FormRenderer renderer) {
        this.loader = loader;
        this.renderer = renderer;
    }

    /** The page source. */
    public PageLoader getLoader() {
        return loader;
    }

    /** The form renderer. */
    public FormRenderer getRenderer() {
        return renderer;
    }
}
