package com.drasavik.drasavik.search;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.provider.SearchRecentSuggestions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SearchRecentProviderTest {

    @Test
    public void savedQueryComesBackAsSuggestion() throws Exception {
        Robolectric.setupContentProvider(SearchRecentProvider.class, SearchRecentProvider.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        new SearchRecentSuggestions(app, SearchRecentProvider.AUTHORITY, SearchRecentProvider.MODE).saveRecentQuery("lost", null);

        // saveRecentQuery writes on a thread of its own.
        Uri uri = Uri.parse("content://" + SearchRecentProvider.AUTHORITY + "/suggestions");
        Cursor c = null;
        for (int i = 0; i < 100 && (c == null || !c.moveToFirst()); i++) {
            Thread.sleep(50);
            c = app.getContentResolver().query(uri, null, null, null, null);
        }
        assertTrue(c.moveToFirst());
        assertEquals("lost", c.getString(c.getColumnIndex("query")));
    }
}
