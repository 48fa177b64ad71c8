package org.jpedal.render.output;

import java.util.Map;

/**
 * Viewer output (mode 12): the pages with config.js and the index.html of a viewer UI.
 */
public class IDRViewerOptions extends OutputModeOptions {

    /** The viewer user interfaces; the lower-cased name is the template folder. */
    public enum ViewerUI {
        /** Pages with thumbnails and search. */
        Complete,
        /** One page at a time. */
        SlideShow,
        /** No index.html: config.js only, for a viewer of your own. */
        Custom
    }

    private final ViewerUI viewerUI;
    private final boolean enableLaunchActions;

    /** Options from a map of values (null for none: system properties only). */
    public IDRViewerOptions(final Map<String, String> properties) {
        super(properties);
        viewerUI = values.getEnum("viewerUI", ViewerUI.class, ViewerUI.Complete);
        enableLaunchActions = values.getBoolean("enableLaunchActions", false);
    }

    @Override
    public int getMode() {
        return 12;
    }

    /** The viewer user interface. */
    public ViewerUI getViewerUI() {
        return viewerUI;
    }

    /** True to let the viewer follow launch actions. */
    public boolean getEnableLaunchActions() {
        return enableLaunchActions;
    }
}
