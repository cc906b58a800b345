/*
 * Hands the widget host a new ListViewsFactory for each request, built from the application
 * context and the request intent, which carries the widget id.
 */
package com.melnetor.whatswidget;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViewsService;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ListWidgetService extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return (new ListViewsFactory(this.getApplicationContext(), intent));
	}
}
