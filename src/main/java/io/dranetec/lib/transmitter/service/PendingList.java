package io.dranetec.lib.transmitter.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Queued work stored as a JSON array (plain Gson) under one preference key, so that it outlives
 * the process. Each call reads the stored JSON afresh.
 */
class PendingList<T extends PendingItem> {

    private static final Gson gson = new Gson();

    private final Context mContext;
    private final String mKey;
    private final Type mType;

    PendingList(Context context, String key, TypeToken<ArrayList<T>> typeToken) {
        mContext = context;
        mKey = key;
        mType = typeToken.getType();
    }

    /**
     * Returns an empty list when nothing is stored.
     */
    ArrayList<T> getItems() {
        String json = getPreferences().getString(mKey, null);
        return json != null ? gson.<ArrayList<T>>fromJson(json, mType) : new ArrayList<T>();
    }

    boolean hasItems() {
        return !getItems().isEmpty();
    }

    /**
     * Appends the item, even when an equal one is already stored.
     */
    void addItem(T item) {
        ArrayList<T> items = getItems();
        items.add(item);
        save(items);
    }

    /**
     * Removes the first stored item whose JSON equals the given item's, so a copy read earlier
     * finds its stored twin.
     */
    void removeItem(T item) {
        ArrayList<T> items = getItems();
        String itemJson = gson.toJson(item);
        for (int i = 0; i < items.size(); i++) {
            if (gson.toJson(items.get(i)).equals(itemJson)) {
                items.remove(i);
                save(items);
                return;
            }
        }
    }

    /**
     * True once every item has a result, whether true or false.
     */
    static boolean haveAllResults(List<? extends PendingItem> items) {
        for (PendingItem item : items) {
            if (item.getResult() == null) {
                return false;
            }
        }
        return true;
    }

    static boolean haveAllSucceeded(List<? extends PendingItem> items) {
        for (PendingItem item : items) {
            if (!Boolean.TRUE.equals(item.getResult())) {
                return false;
            }
        }
        return true;
    }

    private void save(ArrayList<T> items) {
        SharedPreferences.Editor editor = getPreferences().edit();
        if (items.isEmpty()) {
            editor.remove(mKey);
        } else {
            editor.putString(mKey, gson.toJson(items));
        }
        editor.apply();
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences("io.dranetec.lib:SharedPreference", Context.MODE_PRIVATE);
    }
}
