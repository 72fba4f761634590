/*
 * Runs a single JUnit test under Robolectric. main starts it through JUnitCore, prints each
 * failure's trace to stderr and exits with 0 or 1. The test builds ExampleActivity, waits with
 * settle until the title and the row count stop changing, and prints the rows on screen. It then
 * scrolls to the last loaded row, settles again and prints again. settle and print read the
 * activity's package-private list field directly.
 */
package org.torvevex.recyclerview.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part: launches ExampleActivity under Robolectric, scrolls its list to the end as a
 * user would, and prints what the screen shows after the first load and after the scroll.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(ExampleHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws InterruptedException {
        // setup() takes the activity through its start-up lifecycle, so onCreate has run and list
        // is set.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        settle(activity);
        print("After the first load", activity);

        RecyclerView recyclerView = activity.list.getRecyclerView();
        // Scrolls to the position one less than the loaded count, which is the last loaded row.
        recyclerView.scrollToPosition(recyclerView.getAdapter().getItemCount() - 1);
        settle(activity);
        print("After scrolling to the end", activity);
    }

    /**
     * The list's work runs on other threads: lets the screen run until it has not changed for a
     * while.
     */
    private static void settle(ExampleActivity activity) throws InterruptedException {
        // last starts empty. It cannot equal the first "now", which always holds a title and a
        // count, so counting starts at zero.
        String last = "";
        int unchanged = 0;
        // The loop runs at most 500 rounds of about 20 ms each, roughly ten seconds, and stops
        // early after 10 unchanged rounds in a row.
        for (int i = 0; i < 500 && unchanged < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String now = activity.getTitle() + " " + activity.list.getRecyclerAdapter().getItemCount();
            // Any change in title or count, or a title ending in LOADING, resets the count. A long
            // load is therefore never taken for a settled screen. Seeing "Status: IDLE 10" ten
            // times running ends the wait.
            unchanged = now.equals(last) && !activity.getTitle().toString().endsWith("LOADING") ? unchanged + 1 : 0;
            last = now;
            Thread.sleep(20);
        }
    }

    private static void print(String heading, ExampleActivity activity) {
        RecyclerView recyclerView = activity.list.getRecyclerView();
        List<String> rows = new ArrayList<>();
        // Only the child views laid out now, the rows on screen, are read, not every loaded row.
        // Each one is expected to hold a text1 TextView such as "1. Apple".
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            rows.add(((TextView) recyclerView.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        System.out.println(heading + " (" + activity.getTitle() + ", " + recyclerView.getAdapter().getItemCount()
                + " rows loaded), rows on screen:");
        for (String row : rows) {
            System.out.println("  " + row);
        }
    }
}
