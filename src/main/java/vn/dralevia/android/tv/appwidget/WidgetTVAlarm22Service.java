/*
 * Gives the widget host a new WidgetTVAlarm22Factory for each onGetViewFactory call, built from
 * the application context and the incoming intent, so each call builds a fresh alarm list.
 */
package vn.dralevia.android.tv.appwidget;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.widget.RemoteViewsService;

import tv.calleza.WidgetDefault22;

@SuppressLint("NewApi")
public class WidgetTVAlarm22Service extends RemoteViewsService
{
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent)
	{
		int appWidgetId = Integer.valueOf(intent.getData()
				.getSchemeSpecificPart()).intValue();
		return new WidgetTVAlarm22Factory(getApplicationContext(), intent);
	}
}
