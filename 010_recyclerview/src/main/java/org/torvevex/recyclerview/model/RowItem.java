/*
 * Wraps a model with enabled, loading and removed flags and a per-row PublishSubject. notifyUpdate
 * and removeRowAndNotifyUpdate push the row itself onto that subject, and observe() hands out a
 * debounced view of it for the adapter to act on. updateModel merges another row into this one,
 * copying its flags and, by reflection, each same-named field of its model. Rows are equal when
 * their models' primary keys are equal.
 */
package org.torvevex.recyclerview.model;

import android.util.Log;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.subjects.PublishSubject;

public abstract class RowItem<MODEL extends Model & Serializable> {

    public MODEL model;

    private PublishSubject<RowItem<MODEL>> publishSubject = PublishSubject.create();

    private boolean isEnabled = true;

    private boolean isLoading;

    private boolean isRemoved;

    public RowItem(MODEL model) {
        this(model, true);
    }

    public RowItem(MODEL model, boolean isEnabled) {
        this.model = model;
        setEnabled(isEnabled);
    }

    public MODEL getModel() {
        return model;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public boolean isRemoved() {
        return isRemoved;
    }

    public Observable<RowItem<MODEL>> observe() {
        // Pushes within 300 ms of one another collapse into the last, delivered after 300 ms of
        // quiet; e.g. removing a row just after an update yields one event, which already carries
        // isRemoved.
        return publishSubject.asObservable().debounce(300, TimeUnit.MILLISECONDS);
    }

    public void notifyUpdate() {
        publishSubject.onNext(this);
    }

    public void removeRowAndNotifyUpdate() {
        isRemoved = true;
        publishSubject.onNext(this);
    }

    public void updateModelAndNotify(RowItem<MODEL> newRowItem) {
        updateModel(newRowItem, true);
    }


    public void updateModel(RowItem<MODEL> newRowItem, boolean notify) {

        setEnabled(newRowItem.isEnabled());
        setLoading(newRowItem.isLoading());

        // copy every declared field of the new model onto this model by name
        for (Field field : getModel().getClass().getDeclaredFields()) {
            field.setAccessible(true);
            Field checkField;
            try {
                // Only fields declared by the model's own class are walked; a name the new model's
                // class lacks throws NoSuchFieldException, caught below, so that field keeps its
                // old value.
                checkField = newRowItem.getModel().getClass().getDeclaredField(field.getName()); //another private field
                checkField.setAccessible(true);
                Object value = checkField.get(newRowItem.getModel());
                setValue(getModel(), field, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (notify) {
            notifyUpdate();
        }
    }


    /**
     * Values are converted through their string form; e.g. an Integer 5 for a long field becomes
     * "5" then 5L. A null for a numeric field makes parsing throw NumberFormatException, which
     * reaches the caller; fields of other types are logged and left as they are.
     */
    public void setValue(Object object, Field field, Object value) {
        try {
            if (field.getType() == String.class) {
                field.set(object, value);
            } else if (field.getType() == int.class) {
                field.set(object, Integer.parseInt(String.valueOf(value)));
            } else if (field.getType() == long.class) {
                field.set(object, Long.parseLong(String.valueOf(value)));
            } else if (field.getType() == float.class) {
                field.set(object, Float.parseFloat(String.valueOf(value)));
            } else if (field.getType() == double.class) {
                field.set(object, Double.parseDouble(String.valueOf(value)));
            } else {
                Log.e("RowItem", "we dont support this type. type is:" + field.getType());
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException("exception while setting type is:" + field.getType());
        }
    }


    @Override
    public boolean equals(Object o) {
        if (o instanceof RowItem) {
            RowItem another = (RowItem) o;
            return another.getModel().getPrimaryKey().equals(getModel().getPrimaryKey());
        }
        return false;
    }
}
