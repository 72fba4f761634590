/*
 * Holds what is drawn for each swipe side and derives the ItemTouchHelper direction flags from
 * which sides are set. Both sides are fixed at construction and have only getters.
 */
package org.torvevex.recyclerview.model;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Turns row swiping on. The left side is drawn while a row is swiped from the left (it moves
 * RIGHT), the right side while it is swiped from the right (it moves LEFT). A null side is not
 * swiped.
 */
public class SwipeConfig {
    private final SideConfig leftSwipeConfig;
    private final SideConfig rightSwipeConfig;

    public SwipeConfig(SideConfig leftSwipeConfig, SideConfig rightSwipeConfig) {
        this.leftSwipeConfig = leftSwipeConfig;
        this.rightSwipeConfig = rightSwipeConfig;
    }

    /**
     * Left side only gives RIGHT, right side only gives LEFT, both give RIGHT|LEFT, and neither
     * gives 0, which means no swipe direction at all.
     */
    public int getSwipeDir() {
        return (leftSwipeConfig != null ? ItemTouchHelper.RIGHT : 0) | (rightSwipeConfig != null ? ItemTouchHelper.LEFT : 0);
    }

    public SideConfig getLeftSwipeConfig() {
        return leftSwipeConfig;
    }

    public SideConfig getRightSwipeConfig() {
        return rightSwipeConfig;
    }

    /**
     * What is drawn under a row on one side: a background and an icon marginFromSide in from
     * that side's edge.
     */
    public static class SideConfig {
        private final Drawable background;
        private final Drawable icon;
        private final int marginFromSide;

        /**
         * Nothing is checked: either drawable may be null as given, and the margin is kept as
         * passed.
         */
        public SideConfig(Drawable background, Drawable icon, int marginFromSide) {
            this.background = background;
            this.icon = icon;
            this.marginFromSide = marginFromSide;
        }

        public Drawable getBackground() {
            return background;
        }

        public Drawable getIcon() {
            return icon;
        }

        public int getMarginFromSide() {
            return marginFromSide;
        }
    }
}
