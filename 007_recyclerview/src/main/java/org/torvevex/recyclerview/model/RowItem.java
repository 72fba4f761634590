/*
 * Wraps one model as a list row with enabled, loading and removed flags, plus a subject through
 * which the row announces its own changes. Rows compare and hash by the model's primary key, so
 * the adapter can find an existing row for an incoming one. updateModel copies the flags and, by
 * reflection, field values from another row's model into this one, and notifyUpdate or
 * removeRowAndNotifyUpdate push the row to whoever observes it.
 */
package org.torvevex.recyclerview.model;

import android.util.Log;

import java.io.Serializable;
import java.lang.reflect.Field;

import rx.Observable;
import rx.subjects.PublishSubject;

public abstract class RowItem<MODEL extends Model & Serializable>{
    public MODEL model;
    private boolean isEnabled= true;
    private boolean isLoading;
    private boolean isRemoved;
    /**
     * Each constructor path creates it; the adapter subscribes to it once for each row it appends.
     */
    private PublishSubject<RowItem<MODEL>> publishSubject;

    /**
     * Leaves the model null, and equals, hashCode and updateModel all need one.
     */
    protected RowItem() {
        publishSubject= PublishSubject.create();
    }

    public MODEL getModel() {
        return model;
    }

    public RowItem(MODEL model) {
        this(model, true);
    }

    public RowItem(MODEL model, boolean enabled) {
        this.model= model;
        setEnabled(enabled);
        publishSubject= PublishSubject.create();
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled= isEnabled;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setLoading(boolean loading) {
        this.isLoading= loading;
    }

    public boolean isRemoved() {
        return this.isRemoved;
    }

    public abstract int getViewType();

    public Observable<RowItem<MODEL>> observe() {
        return publishSubject;
    }

    public void notifyUpdate() {
        publishSubject.onNext(this);
    }

    public void removeRowAndNotifyUpdate() {
        // Only marks the row; the adapter's subscriber drops it from the list when the debounced
        // event arrives.
        this.isRemoved= true;
        publishSubject.onNext(this);
    }

    public void updateModelAndNotify(RowItem<MODEL> rowItem) {
        updateModel(rowItem, true);
    }

    public void updateModel(RowItem<MODEL> rowItem, boolean notify) {
        setEnabled(rowItem.isEnabled());
        setLoading(rowItem.isLoading());
        // Removal state is copied too, so merging a removed row into this one marks this row
        // removed.
        this.isRemoved= rowItem.isRemoved();
        // Fields are matched by name among those declared directly on each model class, so
        // inherited fields are skipped; a name missing on the other model throws
        // NoSuchFieldException, which is printed, and that field keeps its old value.
        for (Field f : getModel().getClass().getDeclaredFields()) {
            f.setAccessible(true);
            try {
                Field oldModel = rowItem.getModel().getClass().getDeclaredField(f.getName());
                oldModel.setAccessible(true);
                Object value = oldModel.get(rowItem.getModel());
                setValue(getModel(), f, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(notify) {
            notifyUpdate();
        }
    }

    /**
     * Only String and the four numeric primitives are written; numbers pass through their text, so
     * a value that does not parse throws NumberFormatException. Other types, booleans included,
     * are logged and left unchanged.
     */
    public void setValue(Object model, Field field, Object value) {
        try {
            if(field.getType()== String.class) {
                field.set(model,value);
            } else if(field.getType()== int.class) {
                field.set(model, Integer.parseInt(String.valueOf(value)));
            } else if(field.getType()== long.class) {
                field.set(model,Long.parseLong(String.valueOf(value)));
            } else if(field.getType()== float.class) {
                field.set(model,Float.parseFloat(String.valueOf(value)));
            } else if(field.getType()== double.class) {
                field.set(model,Double.parseDouble(String.valueOf(value)));
            } else {
                Log.e("RowItem", "we dont support this type. type is:" + field.getType());
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException("exception while setting type is:" + field.getType());
        }
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof RowItem) {
            RowItem rowItem= (RowItem)obj;
            // Rows are equal whenever their models share a primary key, whatever their subclass or
            // flags; a null model or key throws.
            return rowItem.getModel().getPrimaryKey().equals(getModel().getPrimaryKey());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return getModel().getPrimaryKey().hashCode();
    }
}
