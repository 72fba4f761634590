/*
 * Checks that the preference helper turns JSON stored under a key into a model, reading snake_case
 * field names, and returns null for a key never written; commit writes synchronously, so the
 * string is in place before the read.
 */
package org.torvevex.recyclerview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.torvevex.recyclerview.model.HeaderModel;
import org.torvevex.recyclerview.utils.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class PreferenceHelperTest {

    @Test
    public void readsAModelSavedAsSnakeCaseJsonAndNullForAMissingKey() {
        PreferenceHelper helper = PreferenceHelper.getInstance(RuntimeEnvironment.getApplication());
        helper.getPrefs().edit().putString("saved_header", "{\"header_text\":\"Saved\",\"unique_code\":\"s\"}").commit();

        HeaderModel saved = helper.getModelByKey("saved_header", HeaderModel.class);
        assertEquals("Saved", saved.getHeaderText());
        // The primary key is not stored as such in the JSON: it comes back as header_model_
        // followed by the stored unique_code.
        assertEquals("header_model_s", saved.getPrimaryKey());
        assertNull(helper.getModelByKey("never_saved", HeaderModel.class));
    }
}
