/*
 * Checks the two row stores, the adapter and the repository, against one script: rows merge by
 * primary key when a page is added on top, a default config clears everything first, and every
 * change is pushed to observe() as a DeliveryContainer. The events helper flattens that stream to
 * strings, so a whole sequence can be compared at once.
 */
package org.torvevex.recyclerview;

import static org.junit.Assert.assertEquals;

import io.reactivex.subscribers.TestSubscriber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.torvevex.recyclerview.ListFixture.Item;
import org.torvevex.recyclerview.ListFixture.ItemProvider;
import org.torvevex.recyclerview.adapter.RecyclerAdapter;
import org.torvevex.recyclerview.apimodel.Repository;
import org.torvevex.recyclerview.model.CallApiConfig;
import org.torvevex.recyclerview.model.CallApiType;
import org.torvevex.recyclerview.model.DeliveryContainer;
import org.torvevex.recyclerview.model.RowItem;
import org.torvevex.recyclerview.model.ViewRowItem;

@RunWith(RobolectricTestRunner.class)
public class RowStoreTest {

    /**
     * Builds view rows from "id=Title" strings; the part before the equals sign becomes the item's
     * primary key, so "b=B2" replaces the row added as "b=B".
     */
    @SuppressWarnings("unchecked")
    private static RowItem<Item>[] rows(String... idsAndTitles) {
        RowItem<Item>[] rows = new RowItem[idsAndTitles.length];
        for (int i = 0; i < rows.length; i++) {
            String[] parts = idsAndTitles[i].split("=");
            rows[i] = new ViewRowItem<>(new Item(parts[0], parts[1]));
        }
        return rows;
    }

    /**
     * Each event as "TYPE id" or, with positions, "TYPE id@position".
     */
    private static List<String> events(TestSubscriber<DeliveryContainer<Item>> subscriber, boolean withPosition) {
        List<String> events = new ArrayList<>();
        for (DeliveryContainer<Item> container : subscriber.values()) {
            // A CLEAR_ALL event carries no row, so it is written with a dash in place of the key.
            String id = container.getRowItem() == null ? "-" : container.getRowItem().getModel().getPrimaryKey();
            events.add(container.getDeliveryType() + " " + id + (withPosition ? "@" + container.getPosition() : ""));
        }
        return events;
    }

    private static List<String> titles(List<RowItem<Item>> rows) {
        List<String> titles = new ArrayList<>();
        for (RowItem<Item> row : rows) {
            titles.add(row.getModel().title);
        }
        return titles;
    }

    @Test
    public void adapterMergesByPrimaryKeyClearsOnRefreshAndStreamsEveryChange() {
        RecyclerAdapter<Item> adapter = new RecyclerAdapter<>(RuntimeEnvironment.getApplication(), new ItemProvider("store"));
        adapter.addNewModels(new CallApiConfig(), rows("a=A", "b=B"));
        // Subscribed after a and b went in, yet the expected events begin with ADDED a and ADDED
        // b, so the stream replays earlier changes to a late subscriber.
        TestSubscriber<DeliveryContainer<Item>> subscriber = adapter.observe().test();

        // Built with 2, the current row count, this config keeps the rows: b is found by key and
        // updated in place, and c is appended.
        adapter.addNewModels(new CallApiConfig(2), rows("b=B2", "c=C"));
        // A header-and-footer-only fetch leaves the rows alone, so d never appears in the rows or
        // in the events.
        adapter.addNewModels(new CallApiConfig(0, CallApiType.FETCH_ONLY_HEADER_AND_FOOTER), rows("d=D"));
        assertEquals(Arrays.asList("A", "B2", "C"), titles(adapter.getModels()));
        adapter.removeModelByPosition(0);
        // A default config starts over: the remaining B2 and C go in one CLEAR_ALL event before e
        // is added.
        adapter.addNewModels(new CallApiConfig(), rows("e=E"));

        assertEquals(Arrays.asList("E"), titles(adapter.getModels()));
        assertEquals(Arrays.asList("ADDED a", "ADDED b", "UPDATED b", "ADDED c", "REMOVED a", "CLEAR_ALL -", "ADDED e"),
                events(subscriber, false));
    }

    @Test
    public void repositoryDoesTheSameWithEachEventCarryingItsPosition() {
        Repository<Item> repository = new Repository<>();
        repository.addNewModels(new CallApiConfig(), rows("a=A", "b=B", "c=C"));
        TestSubscriber<DeliveryContainer<Item>> subscriber = repository.observe().test();

        repository.addNewModels(new CallApiConfig(3), rows("b=B2", "d=D"));
        repository.removeModelByPosition(0);
        // After a was removed the rows are B2, C, D, so x at position 1 lands between B2 and C.
        repository.addNewModelToPosition(rows("x=X")[0], 1);
        assertEquals(Arrays.asList("B2", "X", "C", "D"), titles(repository.getModels()));
        repository.addNewModels(new CallApiConfig(), rows("e=E"));

        // CLEAR_ALL reports position -1, and the updated b keeps position 1 rather than moving to
        // the end.
        assertEquals(Arrays.asList("ADDED a@0", "ADDED b@1", "ADDED c@2", "UPDATED b@1", "ADDED d@3", "REMOVED a@0",
                "ADDED x@1", "CLEAR_ALL -@-1", "ADDED e@0"), events(subscriber, true));
    }
}
