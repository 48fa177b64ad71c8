package org.jpedal.color;

import java.awt.image.BufferedImage;

import org.jpedal.io.ObjectStore;
import org.jpedal.objects.GraphicsState;
import org.jpedal.render.ImageRenderer;

/**
 * The drawn content of a pattern tile: what its stream drew, replayed by {@link #paint}.
 */
public class PatternDisplay extends ImageRenderer {

    private BufferedImage image;
    private int images;

    /** An empty display keeping temporary files in store. */
    public PatternDisplay(final ObjectStore store) {
        super(1, false, 100, store);
        setIntValue(11, 0);
    }

    @Override
    public int drawImage(final int pageNumber, final BufferedImage img, final GraphicsState gs, final boolean alreadyCached,
                         final String name, final int optionsApplied) {
        images++;
        image = img;
        return super.drawImage(pageNumber, img, gs, alreadyCached, name, optionsApplied);
    }

    /** The image the tile draws when it draws exactly one, else null. */
    public BufferedImage getImage() {
        return images == 1 ? image : null;
    }

    /** Lets go of what the display holds. */
    public void release(final Object a, final Object b) {
        image = null;
    }
}
