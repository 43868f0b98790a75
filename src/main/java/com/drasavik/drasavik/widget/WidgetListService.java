/*
 * Gives the widget host a WidgetListFactory bound to the application context and the requesting
 * intent.
 */
package com.drasavik.drasavik.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetListService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetListFactory(getApplicationContext(), intent);
    }
}
