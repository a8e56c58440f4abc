/*
 * Gives the widget host a new AlarmWidgetFactoryAlt for each onGetViewFactory call, built from the
 * application context and the intent the host sent.
 */
package vn.dralevia.android.tv.appwidget;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.widget.RemoteViewsService;

import tv.calleza.WidgetDefault42;

@SuppressLint("NewApi")
public class WidgetTVAlarm42Service extends RemoteViewsService
{
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent)
	{
		int appWidgetId = Integer.valueOf(intent.getData()
				.getSchemeSpecificPart()).intValue();
		return new AlarmWidgetFactoryAlt(getApplicationContext(),
				intent);
	}
}
