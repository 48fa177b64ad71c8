/*
 * Holds the rendering state shared while page content is decoded: page state and a stack built on
 * it, the renderer, graphics state, scale and rotation.
 */
package org.jpedal.formimage;

import org.jpedal.formimage.state.StateStack;
import org.jpedal.objects.GraphicsState;
import org.jpedal.render.GlyphRenderer;

/**
 * Rendering state used while decoding page content.
 */
public class RenderContext {
    protected RenderState pageState = new RenderState();

    final StateStack stateStack = new StateStack(pageState);

    protected GlyphRenderer renderer;

    protected boolean transparent;

    protected GraphicsState graphicsState = new GraphicsState();

    protected float scale = 1;

    protected int pageRotation;

    public final void setScale(final float scale) {
        this.scale = scale;
    }

    public final void setPageRotation(final int pageRotation) {
        this.pageRotation = pageRotation;
    }

    public final void setGraphicsState(final GraphicsState graphicsState) {
        this.graphicsState = graphicsState;
    }

    public final void setRenderer(final GlyphRenderer renderer) {
        this.renderer = renderer;
        // The transparency flag is read once here, so the renderer must be non-null.
        transparent = renderer.isTransparent();
    }
}
