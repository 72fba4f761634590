/*
 * Puts two lists side by side, each loaded with the same two rows from its own PagedApi, and
 * checks which lists a row change reaches: the plain update and remove calls touch only the list
 * the row came from, while the Everywhere forms reach every list holding a row with that key.
 * Setup waits until both lists show their two rows, and teardown closes the screen between tests.
 */
package org.torvevex.recyclerview;

import static org.junit.Assert.assertEquals;
import static org.torvevex.recyclerview.ListFixture.await;
import static org.torvevex.recyclerview.ListFixture.shownRows;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.torvevex.recyclerview.ListFixture.Item;
import org.torvevex.recyclerview.ListFixture.ItemProvider;
import org.torvevex.recyclerview.ListFixture.PagedApi;
import org.torvevex.recyclerview.model.RowItem;
import org.torvevex.recyclerview.model.ViewRowItem;
import org.torvevex.recyclerview.view.TorvevexRecyclerView;

/**
 * Two lists on one screen holding rows with the same keys; a row changed from anywhere.
 */
@RunWith(RobolectricTestRunner.class)
public class RowUpdateTest {

    private final Activity activity = ListFixture.activity();
    private TorvevexRecyclerView<Item> first;
    private TorvevexRecyclerView<Item> second;

    /**
     * Each list gets an empty view and a two-row PagedApi; the provider keys differ while the row
     * keys are the same in both lists.
     */
    private TorvevexRecyclerView<Item> newList(String key) {
        TorvevexRecyclerView<Item> list = new TorvevexRecyclerView<>(activity);
        list.setEmptyView(new View(activity));
        list.init(new PagedApi(2), new ItemProvider(key));
        return list;
    }

    @Before
    public void showTwoLists() throws Exception {
        first = newList("first");
        second = newList("second");
        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        // Weight 1 with height 0 splits the screen evenly, so both lists get room to lay out their
        // rows.
        screen.addView(first, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        screen.addView(second, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        ListFixture.show(activity, screen);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shownRows(first).size() == 2 && shownRows(second).size() == 2;
            }
        });
    }

    @After
    public void closeScreens() {
        ListFixture.closeScreens();
    }

    @SuppressWarnings("unchecked")
    private static RowItem<Item> rowOf(TorvevexRecyclerView<Item> list, int position) {
        return list.getRecyclerAdapter().getModelByPosition(position);
    }

    @Test
    public void anUpdateReachesTheRowsOwnListAndTheEverywhereFormEveryList() {
        RowItem<Item> row = rowOf(first, 0);
        // updateModelAndNotify redraws only the list the row belongs to; the second list still
        // shows Row 0 for the same key.
        row.updateModelAndNotify(new ViewRowItem<>(new Item("id0", "Changed")));
        ListFixture.idle();
        assertEquals(Arrays.asList("Changed", "Row 1"), shownRows(first));
        assertEquals(Arrays.asList("Row 0", "Row 1"), shownRows(second));

        // Called on the same already-changed row, notifyUpdateEverywhere carries the new title to
        // the second list as well.
        row.notifyUpdateEverywhere();
        ListFixture.idle();
        assertEquals(Arrays.asList("Changed", "Row 1"), shownRows(second));
    }

    @Test
    public void aRemovedRowLeavesItsListReturnsToItsPositionAndLeavesEveryList() {
        RowItem<Item> row = rowOf(first, 0);
        // Removal without Everywhere takes the row out of its own list only.
        row.removeRowAndNotifyUpdate();
        ListFixture.idle();
        assertEquals(Arrays.asList("Row 1"), shownRows(first));
        assertEquals(Arrays.asList("Row 0", "Row 1"), shownRows(second));

        // The same removed row object is handed back at position 0, restoring the first list's
        // order.
        row.returnRemovedItemToPosition(0);
        ListFixture.idle();
        assertEquals(Arrays.asList("Row 0", "Row 1"), shownRows(first));

        // Removing the second list's Row 1 everywhere also takes the matching row from the first
        // list, leaving Row 0 in each.
        rowOf(second, 1).removeRowAndNotifyUpdateEverywhere();
        ListFixture.idle();
        assertEquals(Arrays.asList("Row 0"), shownRows(first));
        assertEquals(Arrays.asList("Row 0"), shownRows(second));
    }
}
