/*
 * Builds a row item whose model is a HeaderModel made from the header text and unique code. The
 * shorter constructors default to enabled and to the section header view type, so adapters can
 * tell headers apart from content rows.
 */
package org.torvevex.recyclerview.model;

import java.io.Serializable;

import org.torvevex.recyclerview.provider.ViewProvider;

public class HeaderRowItem extends RowItem<HeaderModel> implements Serializable {

    public HeaderRowItem(String headerText, String uniqueCode) {
        this(headerText, uniqueCode, true, ViewProvider.SECTION_HEADER_VIEW_TYPE);
    }

    public HeaderRowItem(String headerText, String uniqueCode, boolean enabled) {
        this(headerText, uniqueCode, enabled, ViewProvider.SECTION_HEADER_VIEW_TYPE);
    }

    /**
     * Both shorter constructors delegate here; a different viewType lets a header use another
     * layout.
     */
    public HeaderRowItem(String headerText, String uniqueCode, boolean enabled, int viewType) {
        super(new HeaderModel(headerText, uniqueCode), enabled, viewType);

    }


    /**
     * Get header text.
     * Synonymous to <code>getModel().getHeaderText();</code>
     *
     * @return Header text of this headerModel
     */
    public String getHeader() {
        return getModel().getHeaderText();
    }


}
