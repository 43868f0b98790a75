/*
 * Reads typed values from the current row of an Android Cursor by column name, with missing
 * columns and SQL NULL handled without errors. Each helper looks up the column index, checks it is
 * present and not NULL, and only then calls the typed Cursor getter. Otherwise it returns null, or
 * false for booleans.
 */
package com.drasavik.drasavik.model.db.dao;

import android.database.Cursor;

import java.util.Date;

public abstract class AbstractDAO {

    protected String getString(Cursor c, String columnName) {
        // getColumnIndex returns -1 for an unknown name, so the check below keeps -1 from reaching
        // the getter.
        int idx = c.getColumnIndex (columnName);
        String res = null;
        if (idx != -1 && ! c.isNull(idx)) {
            res = c.getString(idx);
        }
        return res;
    }

    protected Long getLong(Cursor c, String columnName) {
        int idx = c.getColumnIndex(columnName);
        Long res = null;
        if (idx != -1&& ! c.isNull(idx)) {
            res = c.getLong(idx);
        }
        return res;
    }

    protected Integer getInt(Cursor c, String columnName) {
        int idx = c.getColumnIndex(columnName);
        Integer res = null;
        if (idx != -1&& ! c.isNull(idx)) {
            res = c.getInt (idx);
        }
        return res;
    }

    /**
     * Dates are stored as millisecond longs. A stored 0 is read as null, the same as a missing or
     * NULL column.
     */
    protected Date getDate(Cursor c, String columnName) {
        int idx = c.getColumnIndex (columnName);
        Date res = null;
        if (idx != -1 && ! c.isNull(idx)) {
            long timestamp = c.getLong(idx);
            if (timestamp != 0) {
                res = new Date(timestamp);
            }
        }

        return res;
    }

    /**
     * This returns a primitive, so a missing or NULL column reads as false. Any nonzero integer,
     * for example 2, reads as true.
     */
    protected boolean getBoolean(Cursor c, String columnName) {
        int idx = c.getColumnIndex(columnName);
        boolean res = false;
        if (idx != -1 && ! c.isNull(idx)) {
            res = (c.getInt (idx) != 0);
        }
        return res;
    }

    protected Double getDouble(Cursor c, String columnName) {
        int idx = c.getColumnIndex(columnName);
        Double res = null;
        if (idx != -1 && ! c.isNull(idx)) {
            res = c.getDouble(idx);
        }
        return res;
    }
}
