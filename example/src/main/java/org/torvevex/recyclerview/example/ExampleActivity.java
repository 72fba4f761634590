/*
 * Builds a screen whose pull-to-refresh layout wraps a TorvevexRecyclerView of Fruit, and feeds
 * the list from an api model that serves pages out of the FRUIT array held in memory. FruitApi
 * turns each call's start index and page size into rows. FruitProvider makes a FruitViewModel for
 * every row, and that view shows the fruit's number and name. The listener copies every status
 * into the activity title, and ExampleHost reads the title to tell when loading has settled.
 * onCreate sets the empty view and the listener before it calls init.
 */
package org.torvevex.recyclerview.example;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.reactivex.Flowable;

import java.io.Serializable;
import java.util.ArrayList;

import org.torvevex.recyclerview.apimodel.ApiModel;
import org.torvevex.recyclerview.apimodel.ApiModelAbstract;
import org.torvevex.recyclerview.listener.TorvevexRecyclerViewListener;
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
 * An app screen with a paged list of fruit, pull to refresh and an empty view. The title shows
 * the list's status.
 */
public class ExampleActivity extends Activity {

    /**
     * Thirty names in a fixed order. A Fruit's number is its index plus one, so the list ends
     * after thirty rows, and a call starting at index 30 or later gets no rows.
     */
    private static final String[] FRUIT = ("Apple,Apricot,Avocado,Banana,Blackberry,Blueberry,Cherry,"
            + "Clementine,Coconut,Cranberry,Date,Fig,Grape,Grapefruit,Guava,Kiwi,Lemon,Lime,Lychee,"
            + "Mango,Melon,Nectarine,Orange,Papaya,Peach,Pear,Pineapple,Plum,Raspberry,Strawberry").split(",");

    /**
     * Package-private so that ExampleHost can reach getRecyclerView and getRecyclerAdapter on it.
     */
    TorvevexRecyclerView<Fruit> list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list goes inside refreshLayout, which becomes the content view, and the same
        // refreshLayout is handed to init.
        SwipeRefreshLayout refreshLayout = new SwipeRefreshLayout(this);
        list = new TorvevexRecyclerView<>(this);
        refreshLayout.addView(list);
        setContentView(refreshLayout);

        TextView emptyView = new TextView(this);
        emptyView.setText("No fruit today");
        list.setEmptyView(emptyView);
        list.setTorvevexRecyclerViewListener(new TorvevexRecyclerViewListener() {
            // Responses are ignored; only the status is shown.
            @Override
            public void recyclerViewResponse(ResponseModel responseModel) {
            }

            @Override
            public void recyclerViewStatus(ApiModelAbstract.ApiModelStatus apiModelStatus) {
                // The title becomes, for example, "Status: LOADING"; ExampleHost keeps waiting
                // while the title ends in LOADING.
                setTitle("Status: " + apiModelStatus);
            }
        });
        list.init(new FruitApi(), new FruitProvider(), null, true, refreshLayout);
    }

    /**
     * The primary key is the number as text, so two Fruit objects with the same number count as
     * the same row. updateModel copies only the name, because number is final.
     */
    static class Fruit implements Model, Serializable {
        final int number;
        String name;

        Fruit(int number, String name) {
            this.number = number;
            this.name = name;
        }

        @Override
        public String getPrimaryKey() {
            return String.valueOf(number);
        }

        @Override
        public void updateModel(Model model) {
            // The cast assumes the incoming model is a Fruit; any other Model type throws
            // ClassCastException.
            name = ((Fruit) model).name;
        }
    }

    static class FruitViewModel extends ViewModel<Fruit> {
        private TextView text;

        FruitViewModel(Context context) {
            super(context);
            // Rows span the list's width and are as tall as their content.
            setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        @Override
        public int getFeedLayoutId() {
            return android.R.layout.simple_list_item_1;
        }

        @Override
        public void initViews(View view) {
            // text1 is looked up once here and reused on every bind.
            text = view.findViewById(android.R.id.text1);
        }

        @Override
        public void bindFeedView(Fruit fruit) {
            // The fruit at index 1 shows as "2. Apricot".
            text.setText(fruit.number + ". " + fruit.name);
        }
    }

    static class FruitProvider extends ViewProvider<Fruit> {
        @Override
        public ViewModel<Fruit> getView(Context context, int viewType) {
            // Every viewType gets the same single row type.
            return new FruitViewModel(context);
        }

        @Override
        public ViewModel<HeaderModel> getSectionHeaderView(Context context) {
            // this list has no sections
            return null;
        }

        @Override
        public String getAdapterUniqueKey() {
            return "fruit";
        }
    }

    /**
     * Answers each call with the page of fruit it asks for.
     */
    static class FruitApi extends ApiModel {
        /**
         * Example with pageSize 10: start 0 gives indexes 0 to 9 (numbers 1 to 10), start 20 gives
         * 20 to 29, and start 30 gives an empty page.
         */
        @Override
        public Flowable<ResponseModel> callApi(CallApiConfig callApiConfig, int pageSize) {
            ArrayList<RowItem> rows = new ArrayList<>();
            int start = callApiConfig.getStartIndex();
            // The Math.min bound stops the loop at the array's end. With start 25 and pageSize 10,
            // only indexes 25 to 29 are read, with no out-of-bounds access.
            for (int i = start; i < Math.min(start + pageSize, FRUIT.length); i++) {
                rows.add(new ViewRowItem<>(new Fruit(i + 1, FRUIT[i])));
            }
            // The response has no header or footer row. Flowable.just emits this single response
            // when subscribed and then completes.
            return Flowable.just(new ResponseModel(rows, null, null));
        }
    }
}
