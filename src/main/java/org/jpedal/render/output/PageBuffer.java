package org.jpedal.render.output;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;

import org.jpedal.objects.GraphicsState;

/**
 * The SVG body of a page (or of a group on it) while it is built: images, shapes, glyphs and
 * text, each under the clip current when it was added, and the clip paths they use. Elements in a
 * row under the same clip share one clipped group.
 */
public final class PageBuffer {

    private final int page;
    /** Clip path data to clip id, shared by every buffer of the page. */
    private final HashMap<String, String> clipIds;
    private final StringBuilder defs = new StringBuilder();
    private final StringBuilder content = new StringBuilder();
    private String clip;
    private String openClip;

    /** A buffer for a page; clipIds is the page's map of clip paths, shared by its group buffers. */
    public PageBuffer(final int page, final boolean isLastPage, final HashMap<String, String> clipIds) {
        this.page = page;
        this.clipIds = clipIds;
    }

    /** The id of the current clip path, or null when nothing is clipped. */
    public String getClip() {
        return clip;
    }

    /** Sets the clip for what is added next, as SVG path attributes (null: no clip). */
    public void setClip(final String svgPath) {
        if (svgPath == null) {
            clip = null;
            return;
        }
        String id = clipIds.get(svgPath);
        if (id == null) {
            id = "c" + page + '_' + clipIds.size();
            clipIds.put(svgPath, id);
            defs.append("<clipPath id=\"").append(id).append("\"><path ").append(svgPath).append("</clipPath>\n");
        }
        clip = id;
    }

    /** Starts, continues or ends the clipped group for the next element. */
    private StringBuilder under(final String clipId) {
        if (openClip != null && !openClip.equals(clipId)) {
            content.append("</g>\n");
            openClip = null;
        }
        if (clipId != null && openClip == null) {
            content.append("<g clip-path=\"url(#").append(clipId).append(")\">\n");
            openClip = clipId;
        }
        return content;
    }

    /** Adds an image: its attributes (ending "/>"), its clip id and its blend mode. */
    public void addImage(final String attributes, final String clipId, final String blend) {
        final StringBuilder sb = under(clipId);
        final boolean wrap = blend != null && !blend.isEmpty() && !attributes.contains("mix-blend-mode");
        if (wrap) {
            sb.append("<g style=\"mix-blend-mode: ").append(blend).append(";\">");
        }
        sb.append("<image ").append(attributes);
        sb.append(wrap ? "</g>\n" : "\n");
    }

    /** Adds a use of a glyph defined once under glyphId, placed by trm (pixels), painted as gs says. */
    public void addGlyph(final String glyphId, final float[][] trm, final GraphicsState gs, final float scale) {
        final StringBuilder sb = under(clip);
        sb.append("<use xlink:href=\"#").append(glyphId).append("\" transform=\"matrix(")
                .append(OutputFormatUtils.formatFloat(trm[0][0])).append(',').append(OutputFormatUtils.formatFloat(trm[0][1])).append(',')
                .append(OutputFormatUtils.formatFloat(trm[1][0])).append(',').append(OutputFormatUtils.formatFloat(trm[1][1])).append(',')
                .append(OutputFormatUtils.formatDecimal1(trm[2][0])).append(',').append(OutputFormatUtils.formatDecimal1(trm[2][1])).append(")\"");
        final int type = gs.getFillType();
        if ((type & 2) == 2) {
            sb.append(" fill=\"").append(OutputFormatUtils.toShortHexColor(gs.nonstrokeColorSpace.getColor().getRGB())).append('"');
            if (gs.getAlpha(2) != 1) {
                sb.append(" fill-opacity=\"").append(OutputFormatUtils.formatDouble(gs.getAlpha(2))).append('"');
            }
        } else {
            sb.append(" fill=\"none\"");
        }
        if ((type & 1) == 1) {
            final float size = (float) Math.sqrt(Math.abs(trm[0][0] * trm[1][1] - trm[0][1] * trm[1][0]));
            // in the glyph path's own units, which its transform scales by the font matrix
            final float width = ((BasicStroke) gs.getStroke()).getLineWidth() * scale / (size == 0 ? 1 : size) / gs.getTextState().font.getScale();
            sb.append(" stroke=\"").append(OutputFormatUtils.toShortHexColor(gs.strokeColorSpace.getColor().getRGB()))
                    .append("\" stroke-width=\"").append(OutputFormatUtils.formatFloat(width)).append('"');
            if (gs.getAlpha(1) != 1) {
                sb.append(" stroke-opacity=\"").append(OutputFormatUtils.formatDouble(gs.getAlpha(1))).append('"');
            }
        }
        sb.append("/>\n");
    }

    /** Adds a shape in page space as an SVG path (cmd is the path mode, 1 decimal of a pixel). */
    public void addShape(final int cmd, final float scale, final Shape shape, final GraphicsState gs, final Rectangle2D pageBounds,
                         final int rotation, final int pageNo, final CssStyleSheet styleSheet) {
        final SvgPath path = new SvgPath(cmd, scale, shape, gs, pageBounds, rotation, pageNo, styleSheet, 1);
        if (!path.isUnfilled()) {
            under(clip).append("<path ").append(path.toSvgPath()).append('\n');
        }
    }

    /** Adds text: the attributes and content of a text element, after "&lt;text ". */
    public void addText(final String svgText, final String clipId, final boolean mainLine) {
        under(clipId).append("<text ").append(svgText).append('\n');
    }

    /** Ends this buffer as a group with the given opacity, blend mode and clip id (null for none). */
    public String closeGroup(final float opacity, final int blend, final String clipId) {
        finish();
        final StringBuilder g = new StringBuilder("<g");
        if (opacity != 1) {
            g.append(" opacity=\"").append(OutputFormatUtils.formatDouble(opacity)).append('"');
        }
        if (blend != 1111314299) {
            g.append(" style=\"mix-blend-mode: ").append(OutputFormatUtils.blendModeName(blend)).append(";\"");
        }
        if (clipId != null) {
            g.append(" clip-path=\"url(#").append(clipId).append(")\"");
        }
        g.append(">\n");
        if (defs.length() > 0) {
            g.append("<defs>\n").append(defs).append("</defs>\n");
        }
        return g.append(content).append("</g>\n").toString();
    }

    /** Adds a group made by {@link #closeGroup} (which carries its own clip). */
    public void addGroup(final String group) {
        under(null).append(group);
    }

    /** Closes the open clipped group. */
    public void finish() {
        under(null);
    }

    /** The clip path definitions. */
    public String getDefs() {
        return defs.toString();
    }

    @Override
    public String toString() {
        return content.toString();
    }
}
