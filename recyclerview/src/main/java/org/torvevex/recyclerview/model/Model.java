package org.torvevex.recyclerview.model;

/**
 * This is the Interface which has to be implemented when building your own models for Views
 */
@SuppressWarnings("unused")
public interface Model {
    /**
     * Rows are matched by this key: a row with a known key is updated in place.
     */
    String getPrimaryKey();

    void updateModel(Model model);
}
