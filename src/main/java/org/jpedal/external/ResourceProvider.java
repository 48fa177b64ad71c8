/*
 * Source of a primary and a fallback font, an image and custom data; PageContext also forwards its
 * unknown keys to getCustomData.
 */
package org.jpedal.external;

import java.awt.Font;
import java.awt.image.BufferedImage;

@SuppressWarnings("UnusedDeclaration")
public interface ResourceProvider {

        public Font getPrimaryFont();

        public Font getFallbackFont();

    public BufferedImage getImage();

        public Object getCustomData();

}
