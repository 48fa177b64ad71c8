/*
 * Holds the settings and progress flags for rendering one page, shared between the decoder and the
 * form renderer. applyRenderFlags unpacks two bit fields into display booleans, so those defaults
 * hold only until it is first called. The remaining members are plain accessors for scale, colour
 * space, handlers, page identity and a set of object ids. markRendered and markFinished only ever
 * set their flag to true.
 */
package org.jpedal.formimage;

import java.util.HashSet;
import java.util.Set;

import org.jpedal.objects.cache.CacheManager;
import org.jpedal.objects.color.GlyphColorSpaceHolder;

/**
 * Mutable state carrier for a page render operation.
 */
public final class RenderState {

    // ── Render flags ──
    private boolean visible;
    private boolean useBuffer;
    private boolean flagged;
    public boolean locked;
    private boolean finished;
    private boolean rendered;
    private boolean hasTransparency;

    // ── Scaling / page geometry ──
    private float scale = -1;
    /**
     * Stored by setScalingFactor only; nothing in this class reads it back.
     */
    private float scalingFactor;
    private int pageRotation;

    // ── Render mode & colour ──
    private int renderMode;
    private GlyphColorSpaceHolder colorSpace;

    // ── Display options ──
    private int decodeFlags;
    private int pageOptions;
    private boolean drawAll;
    private boolean usePreview;
    private boolean inverted;
    /**
     * These start true so a state that never receives applyRenderFlags shows forms, text and
     * images and skips borders; the first applyRenderFlags call replaces all of them except
     * showImages.
     */
    private boolean fitPage = true;
    private boolean showForms = true;
    private boolean skipBorders = true;
    private boolean showText = true;
    private boolean mergeAnnotations;
    private boolean forceForms = true;
    private boolean showImages = true;

    /**
     * Returned by getObjectIds as the live set, so callers that add or remove ids change this
     * state directly.
     */
    private final Set<Integer> objectIds = new HashSet<>(50);

    // ── File & page identity ──
    private String fileName = "";
    private int pageIndex;

    // ── External handlers ──
    private org.jpedal.external.ExternalHandlers externalHandler;
    private org.jpedal.external.ExternalHandlers fallbackHandler;

    // ── Miscellaneous ──
    public CacheManager cacheManager;

    boolean ready;

    public RenderState() {
        new HashSet<>(50);
    }

    public final void setFileName(String fileName) {
        // Keeps only the lower-cased base name: C:\Docs/Report.Final.PDF becomes report.final,
        // because only the last dot is removed.
        if (fileName == null) return;
        this.fileName = fileName.toLowerCase();
        int i;
        if ((i = this.fileName.lastIndexOf('/')) != -1)
            this.fileName = this.fileName.substring(i + 1);
        if ((i = this.fileName.lastIndexOf('\\')) != -1)
            this.fileName = this.fileName.substring(i + 1);
        if ((i = this.fileName.lastIndexOf('.')) != -1)
            this.fileName = this.fileName.substring(0, i);
    }

    public final org.jpedal.external.ExternalHandlers getExternalHandler() {
        return externalHandler;
    }

    public final void setExternalHandler(org.jpedal.external.ExternalHandlers externalHandler) {
        this.externalHandler = externalHandler;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final boolean isUseBuffer() {
        return useBuffer;
    }

    /**
     * Sets all rendering flags in one call.
     */
    public final void applyRenderFlags(boolean visible, boolean useBuffer,
                                       int decodeFlags, int pageOptions, boolean flagged) {
        this.visible = visible;
        this.useBuffer = useBuffer;
        this.decodeFlags = decodeFlags;
        this.pageOptions = pageOptions;
        this.flagged = flagged;

        // Each option is one bit: pageOptions 5 sets fitPage and showForms but not showText,
        // skipBorders or inverted.
        this.fitPage = (pageOptions & 1) == 1;
        // Preview and annotation merging also need useBuffer; decodeFlags 3 with useBuffer false
        // leaves both false.
        this.usePreview = useBuffer && (decodeFlags & 1) == 1;
        this.inverted = (pageOptions & 64) == 64;
        this.mergeAnnotations = useBuffer && (decodeFlags & 2) == 2;
        this.showForms = (pageOptions & 4) == 4;
        this.skipBorders = (pageOptions & 32) == 32;
        this.showText = (pageOptions & 2) == 2;
        // Derived after both of its inputs, so forms are forced whenever they are shown or
        // annotations are merged.
        this.forceForms = showForms || mergeAnnotations;
    }

    public final boolean isUsePreview() {
        return usePreview;
    }

    public final void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public final boolean isFlagged() {
        return flagged;
    }

    public final boolean isInverted() {
        return inverted;
    }

    public final boolean isFitPage() {
        return fitPage;
    }

    public final int getDecodeFlags() {
        return decodeFlags;
    }

    public final int getRenderOptions() {
        return pageOptions;
    }

    public final boolean hasTransparency() {
        return hasTransparency;
    }

    public final int getPageRotation() {
        return pageRotation;
    }

    public final GlyphColorSpaceHolder getColorSpace() {
        return colorSpace;
    }

    public final void setColorSpace(GlyphColorSpaceHolder newColorSpace) {
        this.colorSpace = newColorSpace;
    }

    public final boolean isFinished() {
        return finished;
    }

    final void markFinished() {
        // One-way: nothing in this class sets finished back to false.
        this.finished = true;
    }

    public final void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * Returns -1 until setScale is called.
     */
    final float getScale() {
        return scale;
    }

    /** Sets the factor an image is scaled by to fit the size it is wanted at (preview). */
    public final void setScalingFactor(float scalingFactor) {
        this.scalingFactor = scalingFactor;
    }

    public final String getFileName() {
        return fileName;
    }

    public final int getPageIndex() {
        return pageIndex;
    }

    public final void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public final void setFallbackHandler(org.jpedal.external.ExternalHandlers fallbackHandler) {
        this.fallbackHandler = fallbackHandler;
    }

    public final org.jpedal.external.ExternalHandlers getFallbackHandler() {
        return fallbackHandler;
    }

    public final void markRendered(boolean b) {
        // The argument is ignored and rendered is always set to true; nothing in this class clears
        // it.
        this.rendered = true;
    }

    public final void setRenderMode(int newRenderMode) {
        this.renderMode = newRenderMode;
    }

    public final boolean isRendered() {
        return rendered;
    }

    public final void setShowingImages(boolean showingImages) {
        this.showImages = showingImages;
    }

    public final boolean isShowingImages() {
        return showImages;
    }

    final boolean hasDisplayList() {
        // True exactly when a colour space has been set.
        boolean hasList = false;
        if (colorSpace != null) {
            hasList = true;
        }
        return hasList;
    }

    public final int getRenderMode() {
        return renderMode;
    }

    public final void markDrawAll(boolean drawAll) {
        this.drawAll = drawAll;
    }

    public final boolean isDrawAll() {
        return drawAll;
    }

    public final boolean isShowForms() {
        return showForms;
    }

    public final boolean isShowText() {
        return showText;
    }

    public final boolean isMergeAnnotations() {
        return mergeAnnotations;
    }

    public final boolean needsFormOverlay() {
        // True if any of the four display flags is on, so the defaults before applyRenderFlags
        // make this true.
        return mergeAnnotations || showForms || skipBorders || showText;
    }

    public final boolean isForcedForms() {
        return forceForms;
    }

    public final boolean isSkipBorders() {
        return skipBorders;
    }

    public final Set<Integer> getObjectIds() {
        return objectIds;
    }
}
