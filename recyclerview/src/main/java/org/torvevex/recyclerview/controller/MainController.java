package org.torvevex.recyclerview.controller;

import io.reactivex.Flowable;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Predicate;
import io.reactivex.processors.PublishProcessor;

import org.torvevex.recyclerview.model.InternalDeliveryContainer;
import org.torvevex.recyclerview.model.RowItem;

/**
 * Process-wide event bus. One processor carries every row update, and each adapter picks out its
 * own events by key.
 */
public class MainController {

    /**
     * volatile lets the double-checked locking in init() publish a fully built instance to other
     * threads.
     */
    private static volatile MainController defaultInstance = null;
    private final PublishProcessor<InternalDeliveryContainer> mainPublishSubject;

    private MainController() {
        // A PublishProcessor delivers only to current subscribers, so events pushed before an
        // adapter subscribes are not replayed to it.
        mainPublishSubject = PublishProcessor.create();
    }

    /**
     * Initialize app controller - creates singleton
     */
    public static void init() {
        if (defaultInstance == null) {
            synchronized (MainController.class) {
                // The second check under the lock stops two threads that both passed the first
                // check from creating two controllers with separate processors.
                if (defaultInstance == null) {
                    defaultInstance = new MainController();
                }
            }
        }
    }

    public static MainController getInstance() {
        // init() does nothing once an instance exists, so getInstance() never returns null.
        init();
        return defaultInstance;
    }


    /**
     * Get a flowable that can filter out events for currently observing adapter. Reference for observing adapter is the adapters (unique) key;
     * events without a target adapter are delivered to every observer.
     *
     * @param adapterUniqueKey unique key of the observing adapter
     * @return flowable of events meant for the observing adapter
     */
    public Flowable<InternalDeliveryContainer> observe(final String adapterUniqueKey) {
        return mainPublishSubject.filter(new Predicate<InternalDeliveryContainer>() {
            @Override
            public boolean test(@NonNull InternalDeliveryContainer inputModel) throws Exception {
                // A null target goes to every observer, including the sender. A null
                // adapterUniqueKey matches no target and so receives only broadcasts.
                return inputModel.getTargetAdapter() == null || inputModel.getTargetAdapter().equals(adapterUniqueKey);

            }
        });
    }

    /**
     * Push a notify request to be handled by this implementation. This notify request is to be observed for all registered adapters. So no targetAdapter is necessary.
     * This will force a UI refresh for all registered adapters if it can find an row item with the input id. be sure that you do not send a rowItem where
     * content is changed (which is actually must be changed) but primary key is not.
     *
     * @param rowItem       A RowItem object that holds sender's data. This data is the updated data. A row item with same primary key if any, will have updated with this rows current data.
     * @param senderAdapter sender adapter unique key.
     */
    public void passRowItemForUpdateNotify(RowItem rowItem, String senderAdapter) {
        // No target means a broadcast. Calls to onNext must not overlap, so callers on different
        // threads need to serialize their pushes.
        mainPublishSubject.onNext(new InternalDeliveryContainer(rowItem, senderAdapter));
    }

    /**
     * Push a notify request to a specific target adapter using it's adapter key
     * This will force a UI refresh on a registered adapter specified by it's adapters unique key
     * if it can find an row item with the input id on the other side. so primary key (normally should be stored on id for Model class) of a rowItem must remain same
     *
     * @param rowItem       A RowItem object that holds sender's data. This data is the updated data. A row item with same primary key if any, will have updated with this rows current data.
     * @param senderAdapter sender adapter unique key.
     * @param targetAdapter adapter unique key. that will be used to reach target adapter
     */
    public void passRowItemForUpdateNotify(RowItem rowItem, String senderAdapter, String targetAdapter) {
        mainPublishSubject.onNext(new InternalDeliveryContainer(rowItem, senderAdapter, targetAdapter));
    }

    /**
     * Push a notify request to a specific target adapter using it's adapter key
     * This will force a UI refresh on a registered adapter specified by it's adapters unique key
     * if it can find an row item with the input id on the other side. so primary key (normally should be stored on id for Model class) of a rowItem must remain same
     *
     * @param rowItem       A RowItem object that holds sender's data. This data is the updated data. A row item with same primary key if any, will have updated with this rows current data.
     * @param senderAdapter sender adapter unique key.
     * @param targetAdapter adapter unique key. that will be used to reach target adapter
     * @param isAdded       if added to the list
     * @param position      where it should be added to the list
     */
    public void passRowItemForUpdateNotify(RowItem rowItem, String senderAdapter, String targetAdapter, boolean isAdded, int position) {
        // Only here can isAdded be true, which asks the target adapter to insert at position.
        mainPublishSubject.onNext(new InternalDeliveryContainer(rowItem, senderAdapter, targetAdapter, isAdded, position));
    }
}
