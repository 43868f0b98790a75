package com.drasavik.drasavik.utils;

import android.content.res.Resources;
import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads a raw JSON resource (UTF-8) once, then maps it to objects with Gson.
 */
public class JsonResourceReader {

    private static final String TAG = JsonResourceReader.class.getName();

    private final String jsonString;

    public JsonResourceReader(Resources resources, int id) {
        InputStream resourceStream = resources.openRawResource(id);
        StringBuilder json = new StringBuilder();
        try {
            Reader reader = new InputStreamReader(resourceStream, "UTF-8");
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                json.append(buffer, 0, count);
            }
        } catch (IOException e) {
            Log.e(TAG, "can't read JSON resource", e);
        } finally {
            try {
                resourceStream.close();
            } catch (IOException e) {
                Log.e(TAG, "can't close JSON resource", e);
            }
        }

        jsonString = json.toString();
    }

    /**
     * Maps the resource's JSON to the given type, for example an array class for a JSON array.
     */
    public <T> T constructUsingGson(Class<T> type) {
        Gson gson = new Gson();
        return gson.fromJson(jsonString, type);
    }
}
