/*
 * Header item whose primary key is a fixed prefix followed by its unique code, so headers with
 * equal codes share a key.
 */
package org.torvevex.recyclerview.model;

import java.io.Serializable;

public class HeaderModel implements Model, Serializable {
    private String headerText;
    private  String uniqueCode;

    public HeaderModel(String headerText, String uniqueCode) {
        this.headerText = headerText;
        this.uniqueCode = uniqueCode;
    }

    public String getHeaderText() {
        return headerText;
    }

    @Override
    public String getPrimaryKey() {
        return "header_model_"+uniqueCode;
    }

    @Override
    public void updateModel(Model model) {
        // Throws ClassCastException unless model is a HeaderModel. Only the text is copied, so the
        // key stays unchanged.
        HeaderModel headerModel = (HeaderModel) model;
        headerText = headerModel.headerText;
    }
}
