package org.torvevex.recyclerview.model;

/**
 * This is the Interface which has to be implemented when building your own models for Views
 */
@SuppressWarnings("unused")
public interface Model {
}
