/*
 * Base row view that shows either a feed layout or a section header and switches between them for
 * each bound model. The constructor inflates a shared container and fills its two stubs with
 * layouts chosen by the subclass. If the subclass picks no header layout, a built-in header with
 * one title is used. The constructor then calls initViews, and bind() later decides from the model
 * which part is shown and which subclass hook fills it.
 */
package org.torvevex.recyclerview.model;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.CallSuper;
import android.support.annotation.LayoutRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import org.torvevex.recyclerview.R;

public abstract class ViewModel<MODEL extends Model> extends BindableView<MODEL> {

	private static final int defaultHeaderLayout = R.layout.view_model_header_view;

	private View inflatedFeedView;
	private View inflatedHeaderView;
	private TextView headerTextView;

	public ViewModel(Context context) {
		super(context);
		init();
	}

	public ViewModel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ViewModel(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ViewModel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	/**
	 * Runs from every constructor, before any subclass field initializers, so overrides of the
	 * layout getters and of initViews must not depend on subclass fields. A zero feed id leaves
	 * the feed stub uninflated and inflatedFeedView null.
	 */
	private void init() {
		LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = vi.inflate(R.layout.view_model_layout_view, this);

		ViewStub stubFeed = (ViewStub)v.findViewById(R.id.feed_layout);

		if (getFeedLayoutId() != 0) {
			stubFeed.setLayoutResource(getFeedLayoutId());

			inflatedFeedView = stubFeed.inflate();
		}

		ViewStub stubHeader = (ViewStub)v.findViewById(R.id.header_layout);

		if (getHeaderLayoutId() != 0) {
			stubHeader.setLayoutResource(getHeaderLayoutId());

			inflatedHeaderView = stubHeader.inflate();
		} else {
			// With no custom header layout the default one is inflated, and only in this case is
			// headerTextView looked up.
			stubHeader.setLayoutResource(defaultHeaderLayout);
			inflatedHeaderView = stubHeader.inflate();
			headerTextView = (TextView)v.findViewById(R.id.header_view_title);
		}

		initViews(v);
	}

	@LayoutRes
	public int getFeedLayoutId() {
		return 0;
	}

	public void initViews(View rootView) {}

	@LayoutRes
	public int getHeaderLayoutId() {
		return 0;
	}

	public abstract void bindFeedView(MODEL model);

	public abstract void bindHeaderView(MODEL model);

	/**
	 * Header models hide the feed and show the header. The header is filled by bindHeaderView for
	 * a custom layout, or by putting the section text into the default title. Other models go to
	 * bindFeedView, even when no feed layout was inflated, and then the feed is shown.
	 */
	@CallSuper
	public void bind(MODEL model) {
		setModel(model);

		if (model.isHeaderSection()) {
			if (inflatedFeedView != null) {
				inflatedFeedView.setVisibility(View.GONE);
			}
			if (inflatedHeaderView != null) {
				inflatedHeaderView.setVisibility(View.VISIBLE);

				if (getHeaderLayoutId() != 0) {
					bindHeaderView(model);
				} else {
					headerTextView.setText(model.getSectionHeaderText());
				}
			}
		} else {
			bindFeedView(model);
			if (inflatedHeaderView != null) {
				inflatedHeaderView.setVisibility(View.GONE);
			}
			if (inflatedFeedView != null) {
				inflatedFeedView.setVisibility(View.VISIBLE);
			}
		}
	}
}
