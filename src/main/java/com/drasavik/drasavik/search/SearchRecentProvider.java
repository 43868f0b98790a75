/*
 * Content provider that keeps recent search queries for suggestions, set up in the constructor
 * with AUTHORITY and DATABASE_MODE_QUERIES.
 */
package com.drasavik.drasavik.search;

import android.content.SearchRecentSuggestionsProvider;

public class SearchRecentProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "com.drasavik.drasavik.search.AUTHORITY";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public SearchRecentProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
