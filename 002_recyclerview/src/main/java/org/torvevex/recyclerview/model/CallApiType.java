package org.torvevex.recyclerview.model;

/**
 * With FETCH_ONLY_HEADER_AND_FOOTER, ResponseModel.getRowItems returns an empty list.
 */
public enum CallApiType {
    FETCH_ALL, FETCH_ONLY_HEADER_AND_FOOTER
}
