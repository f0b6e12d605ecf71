package com.maven.mavenflip.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.maven.noticias.model.Labels;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the app's data in the tables of DatabaseHelper. Every query takes its values as
 * parameters.
 */
public class Repository {

    private final DatabaseHelper helper;

    public Repository(Context context) {
        helper = new DatabaseHelper(context);
    }

    private SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    /**
     * The last value stored under key, or null when there is none.
     */
    public String getConfig(String key) {
        try (Cursor c = db().query(DatabaseHelper.TABLE_CONFIGS, new String[]{"value"}, "key = ?",
                new String[]{key}, null, null, "id desc", "1")) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * configs.key is not unique: the old rows of the key are replaced by one row.
     */
    public void setConfig(String key, String value) {
        SQLiteDatabase db = db();
        db.delete(DatabaseHelper.TABLE_CONFIGS, "key = ?", new String[]{key});
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        db.insert(DatabaseHelper.TABLE_CONFIGS, null, values);
    }

    /**
     * A label is stored once by its name; a newer one replaces it.
     */
    public void saveLabel(Labels label) {
        SQLiteDatabase db = db();
        db.delete(DatabaseHelper.TABLE_LABELS, "name = ?", new String[]{label.getName()});
        ContentValues values = new ContentValues();
        values.put("id", label.getId());
        values.put("name", label.getName());
        values.put("value", label.getValue());
        db.insert(DatabaseHelper.TABLE_LABELS, null, values);
    }

    public List<Labels> getAllLabels() {
        List<Labels> labels = new ArrayList<>();
        try (Cursor c = db().query(DatabaseHelper.TABLE_LABELS, new String[]{"id", "name", "value"},
                null, null, null, null, null)) {
            while (c.moveToNext()) {
                Labels label = new Labels();
                label.setId(c.getString(0));
                label.setName(c.getString(1));
                label.setValue(c.getString(2));
                labels.add(label);
            }
        }
        return labels;
    }

    public boolean doesLabelExists(String name) {
        try (Cursor c = db().query(DatabaseHelper.TABLE_LABELS, new String[]{"name"}, "name = ?",
                new String[]{name}, null, null, null)) {
            return c.getCount() > 0;
        }
    }
}
