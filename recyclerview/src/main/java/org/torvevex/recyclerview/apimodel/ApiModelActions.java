/*
 * The single callback an api model uses to tell its owner that a refresh began.
 */
package org.torvevex.recyclerview.apimodel;

/**
 * Lets the owner of an api model react to a refresh the api model starts itself.
 */
public interface ApiModelActions {
    void refreshRequested();
}
