/*
 * Holds one list of models per subclass and pushes it to subscribers through two RxJava subjects:
 * one replays the latest list, the other sends only new ones. The list can come from callApi(),
 * from defaultValue() or from a value saved in shared preferences under getKey(). Each accepted
 * list is written to preferences, cached in memory and then emitted. A separate status subject
 * reports LOADING while a fetch runs and IDLE when it ends. fetch() calls the API at once if
 * someone is subscribed; otherwise the call waits for the next subscription made through
 * observe(boolean).
 */
package org.torvevex.recyclerview;

import android.content.Context;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import org.torvevex.recyclerview.model.Model;
import org.torvevex.recyclerview.model.ViewModel;
import org.torvevex.recyclerview.utils.PreferenceHelper;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

public abstract class ApiModel<MODEL extends Model, VIEWMODEL extends ViewModel> {

	/**
	 * Replays the latest list to each new subscriber. observe(boolean) replaces it after an error
	 * and wipeLocalData replaces it too, so subscribers of an old instance receive nothing
	 * further.
	 */
	private BehaviorSubject<List<MODEL>> behaviorSubject = BehaviorSubject.create();
	private PublishSubject<List<MODEL>> publishSubject = PublishSubject.create();
	private PublishSubject<ApiModelStatus> publishSubjectStatus = PublishSubject.create();
	private List<MODEL> lastValue;
	private Context context;
	private Subscription checkDefaultSubscription;
	/**
	 * Set by fetch() when nobody is subscribed. The next subscription made through
	 * observe(boolean) then runs forceFetch(), which clears the flag.
	 */
	private boolean updateOnSubscribe = false;


	public ApiModel(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * If the subclass supplies a default source, cancels any earlier default load and loads it on
	 * the io scheduler. Each list goes to onNext, and the stored subscription is cancelled after
	 * it is handled. Errors are only printed.
	 */
	public void checkDefault() {
		if (defaultValue() != null) {
			unsubscribeFetchDefaultValue();

			checkDefaultSubscription = defaultValue()
					.subscribeOn(Schedulers.io())
					.subscribe(new Action1<List<MODEL>>() {
										   @Override
										   public void call(List<MODEL> model) {
											   onNext(model);
											   unsubscribeFetchDefaultValue();
										   }
									   }, new Action1<Throwable>() {
										   @Override
										   public void call(Throwable throwable) {
											   throwable.printStackTrace();
										   }
									   }
					);
		}
	}

	public abstract Observable<List<MODEL>> callApi();

	/**
	 * Sends LOADING, then runs callApi() on the io scheduler. Non-empty lists go through onNext,
	 * which also sends IDLE, and completion sends IDLE again. An error sends IDLE and terminates
	 * both data subjects.
	 */
	public void forceFetch() {

		this.updateOnSubscribe = false;
		publishSubjectStatus.onNext(ApiModelStatus.LOADING);
		Log.i("TEST!!!", "forceFetch: ");
		// Wrapping callApi() in flatMap over a dummy item delays the call until subscription, so
		// it runs on the io thread chosen by subscribeOn rather than on the caller's thread.
		Observable.just((MODEL) null).flatMap(new Func1<MODEL, Observable<List<MODEL>>>() {
			@Override
			public Observable<List<MODEL>> call(MODEL model) {
				Log.i("TEST!!!", "forceFetch1: ");
				return callApi();
			}
		}).filter(new Func1<List<MODEL>, Boolean>() {
			@Override
			public Boolean call(List<MODEL> songItems) {
				Log.i("TEST!!!", "forceFetch2: ");
				// Null or empty results are dropped without emitting; IDLE is sent when the call
				// ends.
				return songItems != null && songItems.size() != 0;
			}
		})
		.subscribeOn(Schedulers.io())
		.subscribe(
				new Action1<List<MODEL>>() {
					@Override
					public void call(List<MODEL> model) {
						onNext(model);
					}
				},
				new Action1<Throwable>() {
					@Override
					public void call(Throwable throwable) {
						// An error terminates both subjects. The next observe() call detects this
						// and replaces them.
						publishSubjectStatus.onNext(ApiModelStatus.IDLE);
						behaviorSubject.onError(throwable);
						publishSubject.onError(throwable);
					}
				},
				new Action0() {
					@Override
					public void call() {
						publishSubjectStatus.onNext(ApiModelStatus.IDLE);
					}
				});
	}

	/**
	 * Builds the Gson type List<MODEL> used to read saved values: for a subclass declared as
	 * extends ApiModel<Song, SongView>, it yields List<Song>. The direct superclass must carry
	 * concrete type arguments, or the cast to ParameterizedType fails.
	 */
	public Type getType() {
		// MODEL is erased here, so it is read from the subclass's own type arguments.
		Type model = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
		return TypeToken.getParameterized(List.class, model).getType();
	}

	public abstract Observable<List<MODEL>> defaultValue();

	public abstract VIEWMODEL getView();

	/**
	 * Ignores null. A list is stored in preferences as its toString() form under getKey(), then
	 * cached and emitted to both subjects.
	 */
	public void onNext(List<MODEL> value) {
		if (value != null) {

			publishSubjectStatus.onNext(ApiModelStatus.IDLE);

			PreferenceHelper.getInstance().getPrefs().edit().putString(getKey(), value.toString()).apply();

			setValue(value);
		}
	}

	private void setValue(List<MODEL> value) {
		lastValue = value;
		behaviorSubject.onNext(value);
		publishSubject.onNext(value);
	}

	public abstract String getKey();

	public abstract Observable<List<MODEL>> observe();

	/**
	 * With publish true, subscribers get only lists emitted after they subscribe; with false, they
	 * also get the latest list at once. Either way, subscribing runs any fetch that fetch() put
	 * off.
	 */
	protected Observable<List<MODEL>> observe(boolean publish) {
		// Terminated subjects cannot emit again, so they are rebuilt; the cached and stored value
		// stay.
		if (behaviorSubject.hasThrowable() || publishSubject.hasThrowable()) {
			behaviorSubject = BehaviorSubject.create();
			publishSubject = PublishSubject.create();
		}

		if (publish) {
			return publishSubject.asObservable()
					.doOnSubscribe(new Action0() {
						@Override
						public void call() {
							if (updateOnSubscribe) {
								forceFetch();
							}
						}
					});
		} else {
			return behaviorSubject.asObservable()
					.doOnSubscribe(new Action0() {
						@Override
						public void call() {
							if (updateOnSubscribe) {
								forceFetch();
							}
						}
					});
		}
	}

	public Observable<ApiModelStatus> observeStatus() {
		return publishSubjectStatus.asObservable();
	}

	public boolean hasValue() {
		return value() != null;
	}

	/**
	 * Restores the saved list from preferences on first read. A list found there is also emitted,
	 * so calling value() or hasValue() can push data to subscribers.
	 */
	private void checkValues() {
		if (lastValue == null) {
			List<MODEL> value = (List<MODEL>) PreferenceHelper.getInstance().getModelByKey(getKey(), getType());
			if (value != null)
				setValue(value);
		}
	}

	/**
	 * Clears the cache and the saved entry and swaps in fresh subjects. Existing subscribers stay
	 * on the old subjects and get no further lists.
	 */
	public void wipeLocalData() {
		lastValue = null;
		PreferenceHelper.getInstance().getPrefs().edit().remove(getKey()).apply();

		behaviorSubject = BehaviorSubject.create();
		publishSubject = PublishSubject.create();
	}

	public List<MODEL> value() {
		checkValues();

		return lastValue;
	}

	public void unsubscribeFetchDefaultValue() {
		if (checkDefaultSubscription != null) {
			checkDefaultSubscription.unsubscribe();
		}
	}

	private boolean hasObservers() {
		return behaviorSubject.hasObservers() || publishSubject.hasObservers();
	}

	/**
	 * Will fetch data when one is subscribed to. Or will fetch data if one subscribes after "fetch" is called.
	 */
	public void fetch() {

		// Only observers of the two data subjects count; status subscribers do not.
		if (hasObservers()) {
			forceFetch();
		} else {
			updateOnSubscribe = true;
		}

	}

	public enum ApiModelStatus {
		IDLE,
		LOADING;
	}
}
