/*
 * Lays out the initial perspective around the editor area. The project explorer sits in a left
 * folder, the problems and console views share a bottom folder, and the launch action set is
 * added.
 */
package com.zallador.events.generator.ui.core;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class PerspectiveFactory implements IPerspectiveFactory {
    /**
     * Ids of the layouts used by this perspective
     */
    private static final String FOLDERLAYOUT_LEFT = " com.zallador.events.generator.left";
    private static final String FOLDERLAYOUT_BOTTOM = " com.zallador.events.generator.bottom";

    /**
     * Ratios of the layouts used by this perspective
     */
    private static final float FOLDERLAYOUT_LEFT_RATIO = 0.25f;
    /**
     * The ratio goes to the left or top part of the split. The left folder gets 25% of the width,
     * and below it the editor keeps 70% of the height, leaving the bottom folder 30%.
     */
    private static final float FOLDERLAYOUT_BOTTOM_RATIO = 0.7f;

    @Override
    public void createInitialLayout(final IPageLayout layout) {
        final String editorArea = layout.getEditorArea();

        // left
        final IFolderLayout left = layout.createFolder(FOLDERLAYOUT_LEFT, IPageLayout.LEFT, FOLDERLAYOUT_LEFT_RATIO,
                editorArea);
        left.addView(Constants.PROJECT_EXPLORER_VIEW_ID);

        // bottom
        final IFolderLayout bottom = layout.createFolder(FOLDERLAYOUT_BOTTOM, IPageLayout.BOTTOM,
                FOLDERLAYOUT_BOTTOM_RATIO, editorArea);
        bottom.addView(Constants.PROBLEM_VIEW_ID);
        // The problems view is added before the console, so it is the first tab in the bottom
        // folder.
        bottom.addView(Constants.CONSOLE_VIEW_ID);

        // add action set
        layout.addActionSet("org.eclipse.debug.ui.launchActionSet");
    }
}
