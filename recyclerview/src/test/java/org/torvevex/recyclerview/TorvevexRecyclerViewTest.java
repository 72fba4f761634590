/*
 * Runs the list widget end to end under Robolectric: each test builds a list, hands it a PagedApi
 * fixture and an ItemProvider, puts it on screen through ListFixture, and polls with await until
 * recorded statuses, responses or row counts reach an expected state before asserting. The
 * listener attached by listening fills the statuses and responses lists that the Callable helpers
 * read. PagedApi.calls records each fetch as a string such as "0/10/FETCH_ALL", whose first number
 * steps by ten as later pages are asked for, so paging tests compare the whole call list. Screens
 * are closed after every test.
 */
package org.torvevex.recyclerview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.torvevex.recyclerview.ListFixture.await;
import static org.torvevex.recyclerview.ListFixture.drag;
import static org.torvevex.recyclerview.ListFixture.shownRows;
import static org.torvevex.recyclerview.ListFixture.tap;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.reactivex.Flowable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.torvevex.recyclerview.ListFixture.Item;
import org.torvevex.recyclerview.ListFixture.ItemProvider;
import org.torvevex.recyclerview.ListFixture.ItemViewModel;
import org.torvevex.recyclerview.ListFixture.PagedApi;
import org.torvevex.recyclerview.apimodel.ApiModelAbstract.ApiModelStatus;
import org.torvevex.recyclerview.listener.TorvevexRecyclerViewListener;
import org.torvevex.recyclerview.model.CallApiConfig;
import org.torvevex.recyclerview.model.CallApiType;
import org.torvevex.recyclerview.model.DefaultHeaderViewModel;
import org.torvevex.recyclerview.model.HeaderRowItem;
import org.torvevex.recyclerview.model.ResponseModel;
import org.torvevex.recyclerview.model.SwipeConfig;
import org.torvevex.recyclerview.model.ViewModel;
import org.torvevex.recyclerview.model.ViewRowItem;
import org.torvevex.recyclerview.view.TorvevexRecyclerView;

@RunWith(RobolectricTestRunner.class)
public class TorvevexRecyclerViewTest {

    /**
     * Each test gets fresh lists; statuses and responses are filled by the listener and read by
     * the await predicates while calls run, hence the synchronized wrappers.
     */
    private final Activity activity = ListFixture.activity();
    private final List<ApiModelStatus> statuses = Collections.synchronizedList(new ArrayList<ApiModelStatus>());
    private final List<ResponseModel> responses = Collections.synchronizedList(new ArrayList<ResponseModel>());

    @After
    public void closeScreens() {
        ListFixture.closeScreens();
    }

    /**
     * A list as an app builds it in code (no swipe layout), with a listener and no empty view.
     */
    private TorvevexRecyclerView<Item> newList() {
        return listening(new TorvevexRecyclerView<Item>(activity));
    }

    /**
     * A list as inflated from XML, where hasSwipeRefresh defaults to true.
     */
    private TorvevexRecyclerView<Item> newXmlList() {
        return listening(new TorvevexRecyclerView<Item>(activity, Robolectric.buildAttributeSet().build()));
    }

    /**
     * Records every response and status in arrival order, which the Callable helpers below poll.
     */
    private TorvevexRecyclerView<Item> listening(TorvevexRecyclerView<Item> list) {
        list.setTorvevexRecyclerViewListener(new TorvevexRecyclerViewListener() {
            @Override
            public void recyclerViewResponse(ResponseModel responseModel) {
                responses.add(responseModel);
            }

            @Override
            public void recyclerViewStatus(ApiModelStatus apiModelStatus) {
                statuses.add(apiModelStatus);
            }
        });
        return list;
    }

    private Callable<Boolean> status(final ApiModelStatus status) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // True only when the latest recorded status is the wanted one, and false before
                // any status arrives, so an earlier match no longer counts once another status
                // follows.
                return !statuses.isEmpty() && statuses.get(statuses.size() - 1) == status;
            }
        };
    }

    /**
     * Status and rows come on separate streams: both are in once the list is IDLE and shows its
     * rows.
     */
    private Callable<Boolean> idleShowing(final TorvevexRecyclerView<Item> list, final int rows) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return status(ApiModelStatus.IDLE).call() && shownRows(list).size() == rows;
            }
        };
    }

    /**
     * Two more statuses than before: a LOADING and what followed it.
     */
    private Callable<Boolean> twoMoreStatuses() {
        // The baseline is taken when this method is called, not when the predicate runs, so it
        // must be built before the action whose statuses it waits for.
        final int before = statuses.size();
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return statuses.size() >= before + 2;
            }
        };
    }

    private static Callable<Boolean> rowCount(final TorvevexRecyclerView<Item> list, final int count) {
        // Counts the adapter's items, not the views on screen, so rows laid out off screen count
        // too.
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getRecyclerAdapter().getItemCount() == count;
            }
        };
    }

    private static Callable<Boolean> calls(final PagedApi api, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Needs the count reached and no call still running, so a following check on
                // api.calls sees a finished fetch.
                return api.calls.size() >= count && !api.isFetching();
            }
        };
    }

    private static ItemViewModel row(TorvevexRecyclerView<Item> list, int index) {
        // The index counts the child views now laid out, not adapter positions.
        return (ItemViewModel) list.getRecyclerView().getChildAt(index);
    }

    @Test
    public void showsTheProgressWhileLoadingThenEachRowThroughTheProvidersViewModel() throws Exception {
        PagedApi api = new PagedApi(3);
        // The gate holds the call back so the LOADING state, with its click-blocking view shown,
        // can be checked before any rows arrive.
        api.gate = new CountDownLatch(1);
        TorvevexRecyclerView<Item> list = newList();
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        list.setLayoutManager(layoutManager);
        list.init(api, new ItemProvider("list"));
        ListFixture.show(activity, list);

        await(status(ApiModelStatus.LOADING));
        assertEquals(View.VISIBLE, list.findViewById(R.id.prevent_click_view).getVisibility());

        api.gate.countDown();
        await(idleShowing(list, 3));
        assertEquals(Arrays.asList("Row 0", "Row 1", "Row 2"), shownRows(list));
        assertEquals(View.GONE, list.findViewById(R.id.prevent_click_view).getVisibility());
        assertEquals(View.VISIBLE, list.getRecyclerView().getVisibility());
        assertEquals(1, responses.size());
        assertEquals(3, list.getRecyclerAdapter().getItemCount());
        // The layout manager set before init is kept, not replaced.
        assertSame(layoutManager, list.getRecyclerView().getLayoutManager());
        // Exactly one fetch was made for the three rows.
        assertEquals(Collections.singletonList("0/10/FETCH_ALL"), api.calls);
    }

    @Test
    public void noRowsShowTheEmptyViewAndRowsShowTheListAgain() throws Exception {
        PagedApi api = new PagedApi(0);
        TorvevexRecyclerView<Item> list = newList();
        // With an empty view set, a call with no rows shows it in place of the recycler view.
        list.setEmptyView(new View(activity));
        list.init(api, new ItemProvider("list"));
        ListFixture.show(activity, list);
        await(status(ApiModelStatus.EMPTY));
        assertEquals(View.VISIBLE, list.findViewById(R.id.recycler_view_emptyview_layout).getVisibility());
        assertEquals(View.GONE, list.getRecyclerView().getVisibility());

        // Adding a row to the fake source and refreshing brings the recycler view back and hides
        // the empty view.
        api.rows.add(new ViewRowItem<>(new Item("new", "New row")));
        list.onRefresh();
        await(idleShowing(list, 1));
        assertEquals(View.GONE, list.findViewById(R.id.recycler_view_emptyview_layout).getVisibility());
        assertEquals(Collections.singletonList("New row"), shownRows(list));
    }

    @Test
    public void aFailedCallHidesTheProgressAndKeepsWhatWasShown() throws Exception {
        PagedApi api = new PagedApi(2);
        TorvevexRecyclerView<Item> list = newXmlList();
        list.init(api, new ItemProvider("list"));
        ListFixture.show(activity, list);
        await(idleShowing(list, 2));

        // From here every call fails; the refresh must end in ERROR without clearing the two rows
        // already shown.
        api.failing = true;
        list.onRefresh();
        await(status(ApiModelStatus.ERROR));
        assertFalse(list.isShowingProgressBar());
        assertEquals(Arrays.asList("Row 0", "Row 1"), shownRows(list));
    }

    /**
     * An app's own SwipeRefreshLayout that lets the test pull it.
     */
    static class PullableLayout extends SwipeRefreshLayout {
        /**
         * Keeps the listener the list installs, so the test can fire a pull directly.
         */
        OnRefreshListener listener;

        PullableLayout(Context context) {
            super(context);
        }

        @Override
        public void setOnRefreshListener(OnRefreshListener listener) {
            // The super call keeps the layout's own refresh handling working.
            super.setOnRefreshListener(listener);
            this.listener = listener;
        }
    }

    @Test
    public void aPullFetchesTheFirstPageAgainReplacingTheRowsAndRestartsPaging() throws Exception {
        PagedApi api = new PagedApi(25);
        PullableLayout pullable = new PullableLayout(activity);
        TorvevexRecyclerView<Item> list = newList();
        // The app's own layout is passed to init, so the list installs its refresh listener there.
        list.init(api, new ItemProvider("list"), null, true, pullable);
        ListFixture.show(activity, list);
        // the first page leaves the end in sight, so paging asks for the second at once
        await(calls(api, 2));
        // Two pages of ten are in before the pull.
        await(rowCount(list, 20));

        // Changing row 0 at the source shows whether the pull really fetched again.
        api.rows.set(0, new ViewRowItem<>(new Item("id0", "Fresh row")));
        pullable.listener.onRefresh();
        // The pull asks for the first page again and replaces the twenty rows with ten, so paging
        // starts from the top.
        await(calls(api, 3));
        await(rowCount(list, 10));
        // Scrolling to the last of those ten brings the second page back in.
        list.getRecyclerView().scrollToPosition(9);
        await(calls(api, 4));
        await(rowCount(list, 20));
        assertEquals(Arrays.asList("0/10/FETCH_ALL", "10/10/FETCH_ALL", "0/10/FETCH_ALL", "10/10/FETCH_ALL"), api.calls);
        // Row 0 now holds the fresh title, so the refreshed first page replaced the old rows.
        assertEquals("Fresh row", ((Item) list.getRecyclerAdapter().getModelByPosition(0).getModel()).title);
    }

    @Test
    public void eachListOnAScreenUsesItsOwnSwipeRefreshLayout() throws Exception {
        PagedApi firstApi = new PagedApi(2);
        PagedApi secondApi = new PagedApi(2);
        TorvevexRecyclerView<Item> first = newXmlList();
        TorvevexRecyclerView<Item> second = newXmlList();
        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.addView(first, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        screen.addView(second, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // as an app does: the screen's layout is set, then each list is set up
        ListFixture.show(activity, screen);
        first.init(firstApi, new ItemProvider("first"));
        second.init(secondApi, new ItemProvider("second"));
        // Waits until IDLE has appeared at least twice, once for each list finishing its load.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return statuses.lastIndexOf(ApiModelStatus.IDLE) > statuses.indexOf(ApiModelStatus.IDLE);
            }
        });

        SwipeRefreshLayout firstLayout = first.findViewById(R.id.recycler_view_swipe_refresh);
        SwipeRefreshLayout secondLayout = second.findViewById(R.id.recycler_view_swipe_refresh);
        // Progress on the second list spins only its own SwipeRefreshLayout, so the two lists do
        // not share one.
        second.showProgressBar();
        assertTrue(secondLayout.isRefreshing());
        assertFalse(firstLayout.isRefreshing());
        second.hideProgressBar();

        // a pull on the first list's own layout
        drag(firstLayout, 100, 10, 100, 400, true);
        // The pull from y 10 down to 400 set off a refresh on the first list alone.
        assertTrue(first.isShowingProgressBar());
        assertFalse(second.isShowingProgressBar());
    }

    @Test
    public void hasSwipeRefreshFalsePicksTheLayoutWithoutOne() {
        TorvevexRecyclerView<Item> list = new TorvevexRecyclerView<>(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.hasSwipeRefresh, "false").build());
        // With the attribute false the inflated layout has no swipe refresh view; a plain XML
        // list, defaulting to true, has one.
        assertNull(list.findViewById(R.id.recycler_view_swipe_refresh));
        assertNotNull(newXmlList().findViewById(R.id.recycler_view_swipe_refresh));
    }

    @Test
    public void pullToRefreshIsOffUntilTheNextStatusOrForGood() throws Exception {
        PagedApi api = new PagedApi(2);
        TorvevexRecyclerView<Item> list = newXmlList();
        list.init(api, new ItemProvider("list"));
        ListFixture.show(activity, list);
        await(idleShowing(list, 2));
        SwipeRefreshLayout layout = list.findViewById(R.id.recycler_view_swipe_refresh);

        // Showing and hiding the progress by hand flips isShowingProgressBar both ways.
        list.showProgressBar();
        assertTrue(list.isShowingProgressBar());
        list.hideProgressBar();
        assertFalse(list.isShowingProgressBar());

        // This switch-off lasts only until the next status: after a refresh's two statuses the
        // layout is enabled again.
        list.disablePullToRefresh();
        assertFalse(layout.isEnabled());
        // Built before onRefresh so its baseline excludes the refresh's own statuses.
        Callable<Boolean> refreshed = twoMoreStatuses();
        list.onRefresh();
        await(refreshed);
        assertTrue(layout.isEnabled());

        // The permanent flag keeps the layout off through the same kind of refresh.
        list.setDisablePullToRefreshPermanently(true);
        refreshed = twoMoreStatuses();
        list.onRefresh();
        await(refreshed);
        assertFalse(layout.isEnabled());
    }

    @Test
    public void scrollingNearTheEndFetchesTheNextPageAndAppendsIt() throws Exception {
        PagedApi api = new PagedApi(25);
        final TorvevexRecyclerView<Item> list = newList();
        list.init(api, new ItemProvider("list"), null, true);
        ListFixture.show(activity, list);
        // Ten rows leave the end in sight, so a second page is asked for at once, giving twenty
        // rows.
        await(calls(api, 2));
        await(rowCount(list, 20));
        assertEquals(Arrays.asList("0/10/FETCH_ALL", "10/10/FETCH_ALL"), api.calls);

        // Reaching row 19, the last one, asks for the third page, "20/10/FETCH_ALL", which brings
        // the last five of 25 rows.
        list.getRecyclerView().scrollToPosition(19);
        await(calls(api, 3));
        await(rowCount(list, 25));
        assertEquals("20/10/FETCH_ALL", api.calls.get(2));
        assertEquals("Row 24", ((Item) list.getRecyclerAdapter().getModelByPosition(24).getModel()).title);
    }

    @Test
    public void theNextPageIsAskedForOnceACallWhoseRowsCameFirstEnds() throws Exception {
        // each page's rows arrive while the call is still running, as from a cache
        PagedApi api = new PagedApi(45) {
            @Override
            public Flowable<ResponseModel> callApi(CallApiConfig config, int pageSize) {
                // The empty tail adds nothing but keeps the call open for 300 ms after its rows
                // are delivered.
                return super.callApi(config, pageSize)
                        .concatWith(Flowable.<ResponseModel>empty().delay(300, TimeUnit.MILLISECONDS));
            }
        };
        TorvevexRecyclerView<Item> list = newList();
        list.init(api, new ItemProvider("list"), null, true);
        ListFixture.show(activity, list);
        // the first page leaves the end in sight while its call still runs, and no scroll follows
        await(calls(api, 2));
        await(rowCount(list, 20));

        // Each pass scrolls far down to reach the end; (rows + 9) / 10 rounds up to pages, so 30
        // rows need 3 calls, 40 need 4, and 45, with the last five, need 5.
        for (int rows : new int[] {30, 40, 45}) {
            list.getRecyclerView().scrollBy(0, 10000);
            await(rowCount(list, rows));
            await(calls(api, (rows + 9) / 10));
        }
        // The fifth call is the one for the final partial page.
        assertEquals("40/10/FETCH_ALL", api.calls.get(4));
    }

    private static SwipeConfig.SideConfig side(int color) {
        // A solid background in the given color and a 10 by 10 icon; the 4 shows up as the icon's
        // left bound in the swipe test.
        GradientDrawable icon = new GradientDrawable();
        icon.setSize(10, 10);
        return new SwipeConfig.SideConfig(new ColorDrawable(color), icon, 4);
    }

    @Test
    public void swipingARowCallsItsViewModelWithItsPositionAndDrawsTheSideUnderIt() throws Exception {
        PagedApi api = new PagedApi(3);
        ItemProvider provider = new ItemProvider("list");
        SwipeConfig swipeConfig = new SwipeConfig(side(Color.GREEN), side(Color.RED));
        TorvevexRecyclerView<Item> list = newXmlList();
        list.init(api, provider, swipeConfig, false);
        ListFixture.show(activity, list);
        await(idleShowing(list, 3));
        RecyclerView recyclerView = list.getRecyclerView();
        SwipeRefreshLayout layout = list.findViewById(R.id.recycler_view_swipe_refresh);
        View second = recyclerView.getChildAt(1);

        // A left-to-right drag that is not released leaves the second row mid-swipe, and pull to
        // refresh is off meanwhile.
        drag(recyclerView, 10, second.getTop() + 10, 200, second.getTop() + 10, false);
        assertFalse(layout.isEnabled());
        // Drawing runs the swipe painting, which sets the bounds checked next: the background
        // starts at the row's top and has width, and the icon sits 4 in.
        recyclerView.draw(new Canvas(Bitmap.createBitmap(recyclerView.getWidth(), recyclerView.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(second.getTop(), swipeConfig.getLeftSwipeConfig().getBackground().getBounds().top);
        assertTrue(swipeConfig.getLeftSwipeConfig().getBackground().getBounds().width() > 0);
        assertEquals(4, swipeConfig.getLeftSwipeConfig().getIcon().getBounds().left);

        // Finishing the drag and releasing swipes the row, the view model gets the side and
        // position 1, and pull to refresh comes back.
        drag(recyclerView, 200, second.getTop() + 10, 300, second.getTop() + 10, true);
        assertEquals(Collections.singletonList("swiped from left 1"), provider.events);
        assertTrue(layout.isEnabled());
    }

    @Test
    public void aDisabledRowCannotBeSwiped() throws Exception {
        PagedApi api = new PagedApi(0);
        // The second constructor argument false makes the row disabled.
        api.rows.add(new ViewRowItem<>(new Item("off", "Disabled"), false));
        ItemProvider provider = new ItemProvider("list");
        TorvevexRecyclerView<Item> list = newList();
        list.init(api, provider, new SwipeConfig(side(Color.GREEN), null), false);
        ListFixture.show(activity, list);
        await(idleShowing(list, 1));

        // A full left-to-right drag over the disabled row produces no swipe event.
        drag(list.getRecyclerView(), 10, 10, 300, 10, true);
        assertTrue(provider.events.isEmpty());
    }

    @Test
    public void headerAndFooterAreBoundWithEachResponseAndCanBeFetchedAlone() throws Exception {
        PagedApi api = new PagedApi(3);
        ItemProvider provider = new ItemProvider("list");
        ItemViewModel header = new ItemViewModel(activity, provider.events);
        ItemViewModel footer = new ItemViewModel(activity, provider.events);
        TorvevexRecyclerView<Item> list = newList();
        list.setHeaderView(header);
        list.setFooterView(footer);
        list.init(api, provider);
        ListFixture.show(activity, list);
        await(idleShowing(list, 3));
        assertEquals("Header", header.text.getText().toString());
        assertEquals("Footer", footer.text.getText().toString());
        // Copied so the header-only fetch can be shown to add no status of its own.
        List<ApiModelStatus> statusesBefore = new ArrayList<>(statuses);

        api.headerText = "New header";
        // A header-and-footer-only fetch rebinds the header with the new text, leaves the three
        // rows alone and reports no status; the second response is the signal that it finished.
        api.fetch(new CallApiConfig(0, CallApiType.FETCH_ONLY_HEADER_AND_FOOTER));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return responses.size() == 2;
            }
        });
        assertEquals("New header", header.text.getText().toString());
        assertEquals(Arrays.asList("Row 0", "Row 1", "Row 2"), shownRows(list));
        assertEquals(statusesBefore, statuses);
    }

    @Test
    public void defaultHeaderViewModelShowsTheHeaderTextAndItsDisabledOverlay() {
        DefaultHeaderViewModel header = new DefaultHeaderViewModel(activity);
        // The third argument false marks the header disabled, so its overlay is shown.
        header.bind(new HeaderRowItem("Today", "today", false));
        assertEquals("Today", ((TextView) header.findViewById(R.id.header_view_title)).getText().toString());
        assertEquals(View.VISIBLE, header.findViewById(R.id.disabled_layout).getVisibility());

        // Passing true hides the overlay, and binding null hides the whole header.
        header.changeDisabledLayoutVisibility(true);
        assertEquals(View.GONE, header.findViewById(R.id.disabled_layout).getVisibility());
        header.bind(null);
        assertEquals(View.GONE, header.getVisibility());
    }

    @Test
    public void setEmptyViewFromALayoutAndShowIt() {
        TorvevexRecyclerView<Item> list = newXmlList();
        // A layout resource is inflated into the empty view container, so simple_list_item_1's
        // text1 is found inside it.
        list.setEmptyView(android.R.layout.simple_list_item_1);
        View emptyLayout = list.findViewById(R.id.recycler_view_emptyview_layout);
        assertNotNull(emptyLayout.findViewById(android.R.id.text1));

        // Showing the empty view also leaves no progress on.
        list.showEmptyView();
        assertEquals(View.VISIBLE, emptyLayout.getVisibility());
        assertFalse(list.isShowingProgressBar());
    }

    @Test
    public void sectionHeadersAndRowsAnswerClicks() throws Exception {
        PagedApi api = new PagedApi(1);
        // A section header inserted before the single row comes out first on screen.
        api.rows.add(0, new HeaderRowItem("Section A", "a"));
        ItemProvider provider = new ItemProvider("list");
        TorvevexRecyclerView<Item> list = newList();
        list.init(api, provider);
        ListFixture.show(activity, list);
        await(idleShowing(list, 2));
        assertEquals(Arrays.asList("Section A", "Row 0"), shownRows(list));

        tap(list.getRecyclerView().getChildAt(0));
        tap(list.getRecyclerView().getChildAt(1));
        // Each tap reaches the provider: the header by its text, the row by its key.
        assertEquals(Arrays.asList("header Section A", "clicked id0"), provider.events);

        // a section row kept in saved state comes back whole
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Written and read back through Java serialization, the header keeps both its text and its
        // disabled flag.
        new ObjectOutputStream(saved).writeObject(new HeaderRowItem("Section B", "b", false));
        HeaderRowItem restored = (HeaderRowItem) new ObjectInputStream(new ByteArrayInputStream(saved.toByteArray())).readObject();
        assertEquals("Section B", restored.getHeader());
        assertFalse(restored.isEnabled());
    }

    @Test
    public void rowStatesShowTheTintTheClickBlockingOverlayAndTheProgress() throws Exception {
        PagedApi api = new PagedApi(0);
        api.rows.add(new ViewRowItem<>(new Item("off", "Disabled"), false));
        api.rows.add(new ViewRowItem<>(new Item("on", "Enabled")));
        ItemProvider provider = new ItemProvider("list");
        TorvevexRecyclerView<Item> list = newList();
        list.init(api, provider);
        ListFixture.show(activity, list);
        await(idleShowing(list, 2));

        ViewModel<Item> disabled = row(list, 0);
        // A disabled row is drawn with a foreground tint and ignores taps.
        assertFalse(disabled.isViewEnabled());
        assertNotNull(disabled.getForeground());
        tap(disabled);
        assertTrue(provider.events.isEmpty());

        // Hiding the overlay enables the row: the tint goes, and the tap now reaches the provider.
        disabled.changeDisabledLayoutVisibility(true);
        assertTrue(disabled.isViewEnabled());
        assertNull(disabled.getForeground());
        tap(disabled);
        assertEquals(Collections.singletonList("clicked off"), provider.events);

        ViewModel<Item> loading = row(list, 1);
        // Showing a row's progress disables it and marks its row item loading; hiding it enables
        // the row again.
        loading.changeProgressBarVisibility(true);
        assertFalse(loading.isViewEnabled());
        assertTrue(loading.getRowItem().isLoading());
        loading.changeProgressBarVisibility(false);
        assertTrue(loading.isViewEnabled());
    }
}
