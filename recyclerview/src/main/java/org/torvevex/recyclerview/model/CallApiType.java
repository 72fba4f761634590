/*
 * Defines two fetch modes, each carrying a flag for whether row models get bound, while header and
 * footer binding is reported for both modes.
 */
package org.torvevex.recyclerview.model;

/**
 * With FETCH_ONLY_HEADER_AND_FOOTER, ResponseModel.getRowItems returns an empty list.
 */
public enum CallApiType {
    FETCH_ALL(true), FETCH_ONLY_HEADER_AND_FOOTER(false);

    private final boolean bindModel;

    CallApiType(boolean bindModel) {
        this.bindModel = bindModel;
    }

    public boolean isBindModel() {
        return bindModel;
    }

    /**
     * Returns true for every constant, so a caller checking this never skips the header in either
     * mode.
     */
    public boolean isBindHeader() {
        return true;
    }

    public boolean isBindFooter() {
        return true;
    }
}
