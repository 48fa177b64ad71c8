package org.jpedal.formimage.state;

import java.util.ArrayDeque;
import java.util.Deque;

import org.jpedal.formimage.RenderState;
import org.jpedal.objects.GraphicsState;
import org.jpedal.render.GlyphRenderer;

/**
 * The graphics states saved by q (and around forms): push keeps a copy of the live state, pop gives
 * it back and tells the renderer the clip again when the live state had changed it.
 */
public class StateStack {

    private final RenderState pageState;
    private final Deque<GraphicsState[]> saved = new ArrayDeque<>();

    /** A stack for the page whose render state is given. */
    public StateStack(final RenderState pageState) {
        this.pageState = pageState;
    }

    /** The render state of the page. */
    public RenderState getPageState() {
        return pageState;
    }

    /** Saves a copy of the live state gs. */
    public void push(final GraphicsState gs, final GlyphRenderer renderer) {
        saved.push(new GraphicsState[]{gs.deepCopy(), gs});
    }

    /**
     * The state saved last, which becomes the live one; when the live state's clip differs from
     * it, the renderer is given the restored clip. With nothing saved, a new default state.
     */
    public GraphicsState pop(final GlyphRenderer renderer) {
        if (saved.isEmpty()) {
            return new GraphicsState();
        }
        final GraphicsState[] entry = saved.pop();
        final GraphicsState restored = entry[0];
        if (renderer != null && entry[1].getClippingShape() != restored.getClippingShape()) {
            renderer.drawClip(restored, restored.getClippingShape(), false);
        }
        if (!saved.isEmpty() && saved.peek()[1] == entry[1]) {
            saved.peek()[1] = restored; // saved twice from one live state: the restored one is live now
        }
        return restored;
    }

    /** How many states are saved. */
    public int getDepth() {
        return saved.size();
    }

    /** Pops states saved beyond depth (a form that did not restore what it saved); returns the last one popped or null. */
    public GraphicsState resetToDepth(final int depth, final GlyphRenderer renderer) {
        GraphicsState last = null;
        while (saved.size() > depth) {
            last = pop(renderer);
        }
        return last;
    }
}
