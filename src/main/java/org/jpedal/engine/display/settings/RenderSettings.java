package org.jpedal.engine.display.settings;

/**
 * How pages are drawn to images: whether a scale below 1 is kept, a cap on the automatic
 * scale, and soft clipping.
 */
public class RenderSettings {

    private final Boolean ignoreScaleLimit;
    private final Integer fixedScale;
    private final boolean softClipping;

    /**
     * Settings: ignoreScaleLimit keeps scales below 1 (else they are raised to 1), fixedScale
     * caps the automatic scale (null: no cap), softClipping draws clip edges smoothed.
     */
    public RenderSettings(final Boolean ignoreScaleLimit, final Integer fixedScale, final boolean softClipping) {
        this.ignoreScaleLimit = ignoreScaleLimit;
        this.fixedScale = fixedScale;
        this.softClipping = softClipping;
    }

    /** True when a scale below 1 is kept. */
    public Boolean getIgnoreScaleLimit() {
        return ignoreScaleLimit;
    }

    /** The cap on the automatic scale, or null. */
    public Integer getFixedScale() {
        return fixedScale;
    }

    /** True when clip edges are drawn smoothed. */
    public boolean isSoftClipping() {
        return softClipping;
    }
}
