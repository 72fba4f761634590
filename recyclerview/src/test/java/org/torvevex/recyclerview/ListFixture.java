/*
 * Shared test support. It provides an Item model, text row views that log user actions into their
 * provider's events list, a provider, and PagedApi, which serves rows from memory, records each
 * call, and can be held by a gate or made to fail. It also has Robolectric helpers: open and close
 * activities, show a view, run the main looper, wait for a condition, drag or tap with made-up
 * touch events, and read the texts on screen. Tests usually call activity(), then show, then
 * await, and call closeScreens in an @After method. The static screens list carries state across
 * tests until that happens.
 */
package org.torvevex.recyclerview;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import io.reactivex.Flowable;

import java.io.IOException;
import java.time.Duration;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.torvevex.recyclerview.apimodel.ApiModel;
import org.torvevex.recyclerview.model.CallApiConfig;
import org.torvevex.recyclerview.model.HeaderModel;
import org.torvevex.recyclerview.model.Model;
import org.torvevex.recyclerview.model.ResponseModel;
import org.torvevex.recyclerview.model.RowItem;
import org.torvevex.recyclerview.model.ViewModel;
import org.torvevex.recyclerview.model.ViewRowItem;
import org.torvevex.recyclerview.provider.ViewProvider;
import org.torvevex.recyclerview.view.TorvevexRecyclerView;

/**
 * What an app writes to use the library: a model, its row view, a provider and an api model that
 * pages through rows held in memory; and a screen to put a list on.
 */
public final class ListFixture {

    /**
     * The id is the primary key, and updateModel copies only the title; the cast there accepts
     * only an Item.
     */
    public static class Item implements Model, Serializable {
        final String id;
        String title;

        public Item(String id, String title) {
            this.id = id;
            this.title = title;
        }

        @Override
        public String getPrimaryKey() {
            return id;
        }

        @Override
        public void updateModel(Model model) {
            title = ((Item) model).title;
        }
    }

    /**
     * A row shown in a framework text layout; what the user does to it goes to events.
     */
    abstract static class TextViewModel<MODEL extends Model> extends ViewModel<MODEL> {
        /**
         * The provider's events list, shared by every row view that provider makes, so one list
         * holds the actions from all of its rows.
         */
        final List<String> events;
        TextView text;

        TextViewModel(Context context, List<String> events) {
            super(context);
            this.events = events;
            // Rows span the list's width and are as tall as their text.
            setLayoutParams(new RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }

        @Override
        public int getFeedLayoutId() {
            return android.R.layout.simple_list_item_1;
        }

        @Override
        public void initViews(View view) {
            text = view.findViewById(android.R.id.text1);
        }
    }

    public static class ItemViewModel extends TextViewModel<Item> {
        ItemViewModel(Context context, List<String> events) {
            super(context, events);
        }

        @Override
        public void bindFeedView(Item item) {
            text.setText(item.title);
        }

        /**
         * Swiping from the left is allowed for item rows; the swipe is logged with its position,
         * for example "swiped from left 2".
         */
        @Override
        public boolean canSwipeFromLeft() {
            return true;
        }

        @Override
        public void swipedFromLeft(int position) {
            events.add("swiped from left " + position);
        }

        @Override
        public void onViewClick(Item item) {
            // Logged with the item's id, for example "clicked id0".
            events.add("clicked " + item.id);
        }
    }

    public static class SectionViewModel extends TextViewModel<HeaderModel> {
        SectionViewModel(Context context, List<String> events) {
            super(context, events);
        }

        @Override
        public void bindFeedView(HeaderModel model) {
            // Section rows show the header text; a click on one is logged, for example "header
            // Section".
            text.setText(model.getHeaderText());
        }

        @Override
        public void onViewHeaderClick(String header) {
            events.add("header " + header);
        }
    }

    public static class ItemProvider extends ViewProvider<Item> {
        /**
         * Each provider instance keeps its own synchronized log, which tests read to check clicks
         * and swipes.
         */
        public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        private final String key;

        public ItemProvider(String key) {
            this.key = key;
        }

        /**
         * The second argument is ignored, and every row gets the same ItemViewModel.
         */
        @Override
        public ViewModel<Item> getView(Context context, int position) {
            return new ItemViewModel(context, events);
        }

        @Override
        public ViewModel<HeaderModel> getSectionHeaderView(Context context) {
            // A section header view is supplied, so HeaderRowItem rows have a view to draw with.
            return new SectionViewModel(context, events);
        }

        @Override
        public String getAdapterUniqueKey() {
            return key;
        }
    }

    /**
     * Answers each call with the page of rows it asks for (none for a header-and-footer call),
     * plus a header and a footer row. Each call is noted as "startIndex/pageSize/callApiType".
     * While gate is set, answers wait for it.
     */
    public static class PagedApi extends ApiModel {
        /**
         * Synchronized because tests add rows while the callable below reads them, possibly on an
         * io thread.
         */
        public final List<RowItem> rows = Collections.synchronizedList(new ArrayList<RowItem>());
        public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Read once, when callApi is called. Setting or clearing it later has no effect on a call
         * already made, only on later calls.
         */
        public volatile CountDownLatch gate;
        /**
         * Checked when the answer is built rather than when callApi is called, so setting it
         * affects a call still held by the gate.
         */
        public volatile boolean failing;
        public volatile String headerText = "Header";

        public PagedApi(int count) {
            for (int i = 0; i < count; i++) {
                rows.add(new ViewRowItem<>(new Item("id" + i, "Row " + i)));
            }
        }

        @Override
        public Flowable<ResponseModel> callApi(final CallApiConfig config, final int pageSize) {
            // Recorded at call time, before any answer, so a call held by the gate already counts;
            // the entry reads, for example, "10/10/FETCH_ALL".
            calls.add(config.getStartIndex() + "/" + pageSize + "/" + config.getCallApiType());
            final CountDownLatch waitFor = gate;
            // fromCallable defers the work until the flowable is subscribed. The IOException
            // thrown below arrives as an onError signal.
            return Flowable.fromCallable(new Callable<ResponseModel>() {
                @Override
                public ResponseModel call() throws Exception {
                    if (waitFor != null) {
                        waitFor.await();
                    }
                    if (failing) {
                        throw new IOException("offline");
                    }
                    ArrayList<RowItem> page = new ArrayList<>();
                    // Rows are copied only when the call type's isBindModel() is true; otherwise
                    // the page stays empty. With 25 rows, start 20 and size 10, rows 20 to 24 are
                    // copied.
                    for (int i = config.getStartIndex(); config.getCallApiType().isBindModel()
                            && i < Math.min(config.getStartIndex() + pageSize, rows.size()); i++) {
                        page.add(rows.get(i));
                    }
                    // A new header and footer come with every response: ids "header" and "footer",
                    // with the header showing the current headerText.
                    return new ResponseModel(page, new ViewRowItem<>(new Item("header", headerText)),
                            new ViewRowItem<>(new Item("footer", "Footer")));
                }
            });
        }
    }

    /**
     * Static, so activities pile up across tests in the same JVM until closeScreens clears them.
     */
    private static final List<ActivityController<Activity>> screens = new ArrayList<>();

    public static Activity activity() {
        // setup() takes a plain Activity through its start-up lifecycle; the controller is kept so
        // the activity can be torn down later.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        screens.add(controller);
        return controller.get();
    }

    /**
     * Closes every screen opened, so that no list of an earlier test still listens.
     */
    public static void closeScreens() {
        for (ActivityController<Activity> controller : screens) {
            // Runs pause, stop and destroy in lifecycle order.
            controller.pause().stop().destroy();
        }
        screens.clear();
    }

    /**
     * Puts the view on the activity's screen and lets it lay out.
     */
    public static void show(Activity activity, View view) {
        activity.setContentView(view);
        // Idling runs the layout and other work queued on the main thread by setContentView.
        idle();
    }

    public static void idle() {
        // Runs the tasks queued on the main looper right now; it does not wait for io threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Work on Schedulers.io() runs on real threads: idle the main looper until the condition holds.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is five seconds, with a poll every 5 ms. After the condition holds, one
        // more idle lets main-thread work that follows it land. When time runs out, fail throws an
        // AssertionError.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                idle();
                return;
            }
            Thread.sleep(5);
        }
        fail("condition not met in time");
    }

    /**
     * A finger put down at (x0, y0) and moved in ten steps to (x1, y1); lifted if release.
     */
    public static void drag(View view, float x0, float y0, float x1, float y1, boolean release) {
        // All events share one down time: moves come 20 ms apart and the lift at 220 ms.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            // Step i is i tenths of the way. For x from 0 to 100, step 3 is at 30.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        // Without release the finger stays down, which leaves a swipe held part way. Either way,
        // the main looper then runs for a simulated second.
        if (release) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 220, MotionEvent.ACTION_UP, x1, y1, 0));
        }
        // lets animations run out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public static void tap(View view) {
        // A drag of zero length at the view's centre, then released.
        drag(view, view.getWidth() / 2f, view.getHeight() / 2f, view.getWidth() / 2f, view.getHeight() / 2f, true);
    }

    /**
     * The texts of the rows the RecyclerView shows, in order.
     */
    public static List<String> shownRows(TorvevexRecyclerView<?> list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getRecyclerView().getChildCount(); i++) {
            View child = list.getRecyclerView().getChildAt(i);
            // Every child is expected to hold a text1 TextView, as the fixture's row views always
            // do.
            rows.add(((TextView) child.findViewById(android.R.id.text1)).getText().toString());
        }
        return rows;
    }

    private ListFixture() {
    }
}
