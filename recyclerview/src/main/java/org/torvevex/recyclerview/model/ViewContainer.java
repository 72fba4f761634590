/*
 * Pairs a view model with the width and height for its view; without sizes, it defaults to the
 * parent's full width and the content's height.
 */
package org.torvevex.recyclerview.model;

import android.view.ViewGroup;

// Viewmodel/Model Container
public class ViewContainer<MODEL extends Model,VIEWMODEL extends ViewModel<MODEL>> {

    private VIEWMODEL viewmodel;

    /**
     * Package-private and not final, so code in this package can change the size after
     * construction; may hold a LayoutParams constant rather than a measured size.
     */
    int width;
    int height;

    public ViewContainer(VIEWMODEL viewmodel)
    {
        this(viewmodel,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
    }

    public ViewContainer(VIEWMODEL viewmodel,int width,int height)
    {
        this.viewmodel = viewmodel;
        this.width = width;
        this.height = height;
    }

    public VIEWMODEL getViewmodel() {
        return viewmodel;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
