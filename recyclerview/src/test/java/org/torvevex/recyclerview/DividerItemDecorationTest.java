/*
 * Robolectric tests of DividerItemDecoration, both through a real list and by direct call. The
 * first test loads a section header, one normal row and one disabled row, waits until three rows
 * are on screen, and then reads each child's bottom padding and background to see what the
 * decoration did. The second calls getItemOffsets with a staggered grid layout manager and expects
 * an IllegalStateException. closeScreens runs after each test, so no list from an earlier test
 * keeps listening.
 */
package org.torvevex.recyclerview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;
import static org.torvevex.recyclerview.ListFixture.await;
import static org.torvevex.recyclerview.ListFixture.shownRows;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.torvevex.recyclerview.ListFixture.Item;
import org.torvevex.recyclerview.ListFixture.ItemProvider;
import org.torvevex.recyclerview.ListFixture.PagedApi;
import org.torvevex.recyclerview.model.HeaderRowItem;
import org.torvevex.recyclerview.model.ViewModel;
import org.torvevex.recyclerview.model.ViewRowItem;
import org.torvevex.recyclerview.utils.DividerItemDecoration;
import org.torvevex.recyclerview.view.TorvevexRecyclerView;

@RunWith(RobolectricTestRunner.class)
public class DividerItemDecorationTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets a fresh activity; it is
     * recorded in ListFixture so closeScreens can close it.
     */
    private final Activity activity = ListFixture.activity();

    @After
    public void closeScreens() {
        ListFixture.closeScreens();
    }

    @Test
    public void rowsGetADividerOfTheColourAndSizeGreyedWhenDisabledAndSectionsNone() throws Exception {
        // PagedApi(1) holds one row. With the header put first and the extra row appended, the
        // rows are, in order: section "Section", "Row 0" and "Disabled". The false argument makes
        // that last row the disabled one checked below.
        PagedApi api = new PagedApi(1);
        api.rows.add(0, new HeaderRowItem("Section", "s"));
        api.rows.add(new ViewRowItem<>(new Item("off", "Disabled"), false));
        final TorvevexRecyclerView<Item> list = new TorvevexRecyclerView<>(activity);
        list.setEmptyView(new View(activity));
        list.setItemDecoration(new DividerItemDecoration(Color.RED, 3));
        list.init(api, new ItemProvider("divided"));
        ListFixture.show(activity, list);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shownRows(list).size() == 3;
            }
        });

        View section = list.getRecyclerView().getChildAt(0);
        View row = list.getRecyclerView().getChildAt(1);
        View disabled = list.getRecyclerView().getChildAt(2);
        // Expected: the section gets no bottom padding, while the normal row gets padding 3, the
        // size given, and a RED background.
        assertEquals(0, section.getPaddingBottom());
        assertEquals(3, row.getPaddingBottom());
        assertEquals(Color.RED, ((ColorDrawable) row.getBackground()).getColor());
        assertEquals(3, disabled.getPaddingBottom());
        // The disabled row keeps the divider's size, but its background is some colour other than
        // RED.
        assertNotEquals(Color.RED, ((ColorDrawable) disabled.getBackground()).getColor());
    }

    @Test
    public void aLayoutManagerThatIsNotLinearIsRefused() {
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        // The provider ignores the -1 it is given.
        ViewModel<Item> row = new ItemProvider("staggered").getView(activity, -1);
        // The row is bound to an ordinary enabled item, so only the layout manager differs from
        // the first test's rows.
        row.bind(new ViewRowItem<>(new Item("a", "A")));
        try {
            new DividerItemDecoration(Color.RED, 3).getItemOffsets(new Rect(), row, recyclerView, new RecyclerView.State());
            fail("a staggered grid was taken");
        } catch (IllegalStateException expected) {
        }
    }
}
