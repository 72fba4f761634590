/*
 * JUnit tests of the api model: when a fetch runs, how the busy guard works, where fetchMore
 * starts, pushing responses, renewing the subject, and fetching by id. They use
 * ListFixture.PagedApi and the IdApi below, both of which record each callApi as a string that the
 * asserts compare. Most tests pass the api through onCallingThread so that work runs inline, and
 * every statement has finished its fetch before the next one. The busy-guard test instead keeps
 * the real io scheduler and holds the call open with a gate latch.
 */
package org.torvevex.recyclerview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;
import io.reactivex.processors.PublishProcessor;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.TestSubscriber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.torvevex.recyclerview.ListFixture.Item;
import org.torvevex.recyclerview.ListFixture.PagedApi;
import org.torvevex.recyclerview.apimodel.ApiModelAbstract;
import org.torvevex.recyclerview.apimodel.ApiModelAbstract.ApiModelStatus;
import org.torvevex.recyclerview.apimodel.ApiModelWithValue;
import org.torvevex.recyclerview.model.CallApiConfig;
import org.torvevex.recyclerview.model.ResponseModel;
import org.torvevex.recyclerview.model.RowItem;
import org.torvevex.recyclerview.model.ViewRowItem;
import org.torvevex.recyclerview.provider.SchedulerProvider;

public class ApiModelTest {

    /**
     * Runs the api model's work on the calling thread.
     */
    private static <API extends ApiModelAbstract> API onCallingThread(API api) {
        // Only ioThread is replaced. Schedulers.trampoline() runs work on the current thread, so
        // each fetch has finished and emitted by the time its call returns.
        api.setSchedulerProvider(new SchedulerProvider() {
            @Override
            public Scheduler ioThread() {
                return Schedulers.trampoline();
            }
        });
        return api;
    }

    /**
     * One row whose id and title are both the given string, with no header or footer; tests read
     * the id back through getPrimaryKey.
     */
    private static ResponseModel response(String id) {
        ArrayList<RowItem> rows = new ArrayList<>();
        rows.add(new ViewRowItem<>(new Item(id, id)));
        return new ResponseModel(rows, null, null);
    }

    @Test
    public void aFetchAskedBeforeAnyoneObservesRunsOnTheFirstSubscribe() {
        PagedApi api = onCallingThread(new PagedApi(3));
        TestSubscriber<ApiModelStatus> statuses = api.observeStatus().test();
        api.fetch();
        assertTrue(api.calls.isEmpty());

        TestSubscriber<ResponseModel> responses = api.observe().test();
        assertEquals(Collections.singletonList("0/10/FETCH_ALL"), api.calls);
        assertEquals(3, responses.values().get(0).getRowItems().size());
        assertTrue(responses.values().get(0).getConfig().isRefresh());
        statuses.assertValues(ApiModelStatus.LOADING, ApiModelStatus.IDLE);
    }

    @Test
    public void isFetchingKeepsOutASecondCallUntilTheFirstEnds() throws Exception {
        // No onCallingThread here, so callApi's work runs on the io scheduler, where the gate
        // latch can hold it open.
        PagedApi api = new PagedApi(25);
        api.gate = new CountDownLatch(1);
        TestSubscriber<ResponseModel> responses = api.observe().test();
        // Waits until the subscription has reached the api model; the test above shows that a
        // fetch with no subscriber would not call yet.
        while (!api.hasSubscribers()) {
            Thread.sleep(1);
        }
        api.fetch();
        assertTrue(api.isFetching());
        // While the gated call runs, this fetchMore and the fetch after it are expected to add no
        // call, so calls keeps one entry.
        api.fetchMore();
        api.fetch();
        assertEquals(1, api.calls.size());

        api.gate.countDown();
        responses.awaitCount(1);
        // Blocks until the status turns IDLE, so the busy flag is clear before the next fetchMore.
        // Clearing gate lets that next call answer at once.
        api.observeStatus().filter(status -> status == ApiModelStatus.IDLE).blockingFirst();
        assertFalse(api.isFetching());
        api.gate = null;
        api.fetchMore();
        // The second call starts at 10 because the first page of the 25 rows brought 10.
        assertEquals(Arrays.asList("0/10/FETCH_ALL", "10/10/FETCH_ALL"), api.calls);
    }

    @Test
    public void fetchMoreStartsAtTheRowsLoadedLessTheDynamicRowsAndARefreshStartsOver() {
        // Six rows, page size 4, one dynamic row. Trace: the first page brings 4 rows, so 4 - 1 =
        // 3; the page from 3 brings rows 3 to 5, so 7 - 1 = 6; the page from 6 is empty. fetch
        // then starts over at 0, and the next fetchMore is at 3 again.
        PagedApi api = onCallingThread(new PagedApi(6) {
            @Override
            public int getNumberOfDynamicAddedRows() {
                return 1;
            }

            @Override
            public int getPageSize() {
                return 4;
            }
        });
        TestSubscriber<ApiModelStatus> statuses = api.observeStatus().test();
        TestSubscriber<ResponseModel> responses = api.observe().test();
        api.fetch();
        api.fetchMore();
        api.fetchMore();
        api.fetch();
        api.fetchMore();

        assertEquals(Arrays.asList("0/4/FETCH_ALL", "3/4/FETCH_ALL", "6/4/FETCH_ALL", "0/4/FETCH_ALL", "3/4/FETCH_ALL"), api.calls);
        // The second response came from fetchMore, so it is not marked as a refresh.
        assertFalse(responses.values().get(1).getConfig().isRefresh());
        // the third page is empty, yet rows were loaded: IDLE, not EMPTY
        assertFalse(statuses.values().contains(ApiModelStatus.EMPTY));
    }

    @Test
    public void onNextPushesAResponseFromOutsideAFetchAndARenewedSubjectLeavesOldObserversBehind() {
        // onNext pushes a response without any callApi. The old subscriber still receives it, with
        // a config attached. After renewCurrentSubject the old subscriber stays at one value, and
        // only the new one gets "later".
        PagedApi api = onCallingThread(new PagedApi(0));
        TestSubscriber<ResponseModel> old = api.observe().test();
        api.onNext(response("pushed"));
        assertNotNull(old.values().get(0).getConfig());
        assertEquals(1, old.values().get(0).getRowItems().size());

        api.renewCurrentSubject();
        TestSubscriber<ResponseModel> renewed = api.observe().test();
        api.onNext(response("later"));
        assertEquals(1, old.valueCount());
        assertEquals("later", renewed.values().get(renewed.valueCount() - 1).getRowItems().get(0).getModel().getPrimaryKey());
    }

    /**
     * Notes each call as "id startIndex"; a call's pages come when the test puts them in pages.
     */
    static class IdApi extends ApiModelWithValue {
        /**
         * Each entry is the id and the start index, for example "a 0".
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Every call returns this one processor, and the test plays answers by emitting on it. A
         * PublishProcessor keeps nothing, so values emitted before a subscription are lost.
         */
        final PublishProcessor<ResponseModel> pages = PublishProcessor.create();

        @Override
        public Flowable<ResponseModel> callApi(String currectID, CallApiConfig callApiConfig, int pageSize) {
            calls.add(currectID + " " + callApiConfig.getStartIndex());
            return pages;
        }
    }

    @Test
    public void fetchByIdCallsTheApiWithThatIdAndDropsAnswersForAnOldId() {
        // Trace: fetch("a") calls "a 0". The page and the pushed response for "a" both arrive.
        // After setCurrectID("b"), the late page and the late push for "a" are dropped and "for b"
        // arrives, which gives three values in all.
        IdApi api = onCallingThread(new IdApi());
        TestSubscriber<ResponseModel> responses = api.observe().test();
        api.fetch("a");
        assertEquals(Collections.singletonList("a 0"), api.calls);

        api.pages.onNext(response("page for a"));
        api.onNext("a", response("for a"));
        api.setCurrectID("b");
        api.pages.onNext(response("late page for a"));
        api.onNext("a", response("late for a"));
        api.onNext("b", response("for b"));
        assertEquals(3, responses.valueCount());
        assertEquals("for b", responses.values().get(2).getRowItems().get(0).getModel().getPrimaryKey());
    }

    @Test
    public void anEmptyIdAndAFetchWithoutAnIdThrow() {
        // No scheduler is set, because each call is expected to throw before any work. An empty id
        // gives IllegalArgumentException, and both fetch forms without an id give
        // IllegalStateException; an empty calls list shows that callApi never ran.
        IdApi api = new IdApi();
        try {
            api.fetch("");
            fail("an empty id was taken");
        } catch (IllegalArgumentException expected) {
        }
        try {
            api.fetch();
            fail("a fetch without an id ran");
        } catch (IllegalStateException expected) {
        }
        try {
            api.fetch(new CallApiConfig(10));
            fail("a fetch without an id ran");
        } catch (IllegalStateException expected) {
        }
        assertTrue(api.calls.isEmpty());
    }
}
