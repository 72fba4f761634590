/*
 * The four kinds of change: rows added, updated or removed, or all cleared.
 */
package org.torvevex.recyclerview.model;

/**
 * The kind of change a DeliveryContainer carries.
 */
public enum DeliveryType {
    ADDED, UPDATED, REMOVED, CLEAR_ALL
}
