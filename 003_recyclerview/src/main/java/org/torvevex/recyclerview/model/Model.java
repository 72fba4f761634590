package org.torvevex.recyclerview.model;

import com.gustavofao.jsonapi.Models.Resource;

import java.io.Serializable;

/**
 * Data model  class.
 * They are Serializable and can be json object to be stored in DB or retrieve from Rest api call
 */
public class Model extends Resource implements Serializable{
    /**
     * Models start enabled. Disabled models show the disabled overlay in ViewModel.bind.
     */
    private boolean isEnabled=true;
    private String sectionHeaderText;
    /**
     * @return header text for the section. Used to create headers in view holders.
     */
    public String getSectionHeaderText() {
        // Returns "" for null, so test for a header with isHeaderSection(), not with this text.
        if(sectionHeaderText==null)return "";
        return sectionHeaderText;
    }
    /**
     * Change the Section header of a model
     * @param sectionHeaderText its new text value
     */
    public void setSectionHeaderText(String sectionHeaderText) {
        this.sectionHeaderText = sectionHeaderText;
    }
    /**
     * @return if this model is a header model.
     */
    public boolean isHeaderSection() {
        // Any non-null text, including "", marks the model as a header.
        return sectionHeaderText!=null;
    }

    public boolean isEnabled() {
        return isEnabled;
    }
    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }
}
