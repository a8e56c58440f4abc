/*
 * Supplies the rows of a home-screen collection widget showing upcoming TV alarms under per-day
 * headers. All loading happens in the constructor. When WidgetUpdaterService holds no cached
 * alarms, manual alarms are read first, then automatic ones, skipping any found in the "undef"
 * storage, and the merged list is sorted; otherwise the cached alarms are only filtered by end
 * time. A header entry carrying the formatted day is inserted wherever the calendar date in
 * AppConstants.VIETNAM_TIME_ZONE changes between neighbours. getViewAt turns each entry into a
 * list_row view with a time-dependent background and a fill-in intent for the day view or the
 * alarm detail screen.
 */
package vn.dralevia.android.tv.appwidget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.ixletec.fragmenttabstudy.base.AppMainTabActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import tv.calleza.AlarmDetailsScreen;
import tv.calleza.AppConstants;
import tv.calleza.WidgetUpdaterService;
import tv.belteren.R;

import vn.dralevia.android.tv.model.TvAlarmItem;
import vn.dralevia.android.tv.model.TvAlarmStorage;

/**
 * items is assigned only by the constructor; getViewAt reads it by position.
 */
@SuppressLint("NewApi")
public final class AlarmWidgetFactoryAlt implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Headers and alarms interleaved in display order; null when storage threw an IOException, a
     * case getCount and getViewAt both handle as an empty list.
     */
    private ArrayList<TvAlarmItem> items = new ArrayList<TvAlarmItem>();
    private Context context = null;
    private int appWidgetId;
    private Handler handler;
    /**
     * Shared by loadItems and getViewAt for strings, colors and the day-label array.
     */
    Resources resources;
    /**
     * Static, so it is shared across instances and replaced on every construction; index 0 is
     * Sunday and 6 is Saturday, so the array resource needs seven or more entries.
     */
    public static String[] dayOfWeekLabels = null;

    public AlarmWidgetFactoryAlt(Context context, Intent intent) {
        this.context = context;
        // AppWidgetManager.INVALID_APPWIDGET_ID is used when the intent lacks a widget id.
        appWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        handler = new Handler();
        resources = context.getResources();
        // Loaded before loadItems because the header labels come from this array.
        dayOfWeekLabels = resources.getStringArray(R.array.day_of_week_labels);

        // The list is built once here and not refreshed afterwards.
        items = loadItems();
    }

    private ArrayList<TvAlarmItem> loadItems() {
        ArrayList<TvAlarmItem> result = null;
        try {
            // Alarms ending less than 10 seconds from now are treated as over and left out.
            long time = System.currentTimeMillis() + 10 * 1000;
            Calendar calStart = Calendar.getInstance();
            calStart.set(Calendar.HOUR_OF_DAY, 0);
            calStart.set(Calendar.MINUTE, 0);
            calStart.set(Calendar.SECOND, 0);
            calStart.set(Calendar.MILLISECOND, 0);
            // Start of today, at 00:00:00.000, in the device's default time zone.
            long startRange = calStart.getTimeInMillis();
            TvAlarmItem[] tempItems;
            ArrayList<TvAlarmItem> tempResult = new ArrayList<TvAlarmItem>();

            // The caps, the "undef" check and the sort belong to the storage path only; cached
            // alarms keep their cached order and pass through just the end-time tests.
            if (WidgetUpdaterService.cachedAlarms == null) {
                TvAlarmStorage automatic = new TvAlarmStorage(context, "auto");
                TvAlarmStorage manual = new TvAlarmStorage(context, "manual");
                TvAlarmStorage alienated = new TvAlarmStorage(context, "undef");
                tempItems = manual.getAll();
                TvAlarmItem[] orderedItems = automatic.getAll();

                // prioritize the user's choice over the automatic alarms
                for (TvAlarmItem manualItem : tempItems) {
                    // Tested before adding, so no more than 150 manual alarms enter the list.
                    if (tempResult.size() >= 150)
                        break;
                    if (manualItem.end >= time && manualItem.end >= startRange
                            && !alienated.contains(manualItem)) {
                        tempResult.add(manualItem);
                    }
                }

                for (TvAlarmItem item : orderedItems) {
                    // The total stops at 300, so automatic alarms take whatever room the manual
                    // ones left; 150 manual alarms leave 150 slots.
                    if (tempResult.size() >= 300)
                        break;
                    if (item.end >= time && item.end >= startRange
                            && !alienated.contains(item)) {
                        tempResult.add(item);
                    }
                }
                // In time order, as WidgetUpdaterService's cache is, so each day gets one header.
                Collections.sort(tempResult);
            } else {
                // reuse the alarms cached by WidgetUpdaterService
                for (TvAlarmItem item : WidgetUpdaterService.cachedAlarms) {
                    if (item.end >= time && item.end >= startRange) {
                        tempResult.add(item);
                    }
                }
            }

            // With nothing left after filtering this stays an empty list rather than null.
            result = new ArrayList<TvAlarmItem>();
            if (tempResult.size() > 0) {
                for (int i = 0; i < tempResult.size(); i++) {
                    TvAlarmItem item = tempResult.get(i);
                    // Both names point at the same alarm; item becomes a new header object at a
                    // day change, while itemStart still supplies the date and start time.
                    TvAlarmItem itemStart = tempResult.get(i);
                    Calendar calendarStart = Calendar
                            .getInstance(AppConstants.VIETNAM_TIME_ZONE);
                    calendarStart.setTimeInMillis(itemStart.start);

                    // At i == 0 the previous entry is the current one, so the explicit i == 0 test
                    // is what adds the first header.
                    TvAlarmItem itemPrev = itemStart;
                    if (i > 0)
                        itemPrev = tempResult.get(i - 1);

                    Calendar calendarStartPrev = Calendar
                            .getInstance(AppConstants.VIETNAM_TIME_ZONE);
                    calendarStartPrev.setTimeInMillis(itemPrev.start);

                    // insert a date header before the first item of each day
                    if (i == 0
                            || calendarStart.get(Calendar.DATE) != calendarStartPrev
                                    .get(Calendar.DATE)
                            || calendarStart.get(Calendar.MONTH) != calendarStartPrev.get(Calendar.MONTH)
                            || calendarStart.get(Calendar.YEAR) != calendarStartPrev.get(Calendar.YEAR)) {
                        // Only the dates of adjacent entries are compared, so headers follow
                        // the order of tempResult. A day that reappears after another day gets a
                        // second header.
                        item = new TvAlarmItem();
                        // Calendar.MONTH counts from 0, so adding 1 gives the usual month number.
                        final int month = calendarStart.get(Calendar.MONTH) + 1
                                + (0);
                        final int day = calendarStart.get(Calendar.DATE);
                        // DAY_OF_WEEK is 1 for Sunday through 7 for Saturday; subtracting 1 gives
                        // an index into dayOfWeekLabels.
                        final int dow = calendarStart.get(Calendar.DAY_OF_WEEK) - 1;

                        item.setHeader(true);
                        String str = "";

                        if (dow >= 0 && dow <= 6) {
                            str = dayOfWeekLabels[dow];
                        } else {
                            str = "ERROR";
                        }

                        // Replaces the #month#, #day# and #dow# placeholders of widget_date; with
                        // month index 4, day 9 and dow 0 they become "5", "9" and the first label.
                        item.setHeaderStringDate(resources
                                .getString(R.string.widget_date)
                                .replace("#month#", String.valueOf(month))
                                .replace("#day#", String.valueOf(day))
                                .replace("#dow#", str));

                        // The header takes the alarm's start so that clicking it can open the
                        // matching day; it carries no title or station name.
                        item.start = itemStart.start;
                        item.stationId = itemStart.stationId;
                        result.add(item);
                    }
                    // Each alarm is added right after its header if one was made, so a header is
                    // always followed by an alarm.
                    result.add(tempResult.get(i));
                }
            }
        } catch (IOException e) {
            // Storage failure leaves items null, and the widget then shows no rows.
            result = null;
        }
        return result;
    }

    @Override
    public int getCount() {
        // 0 both when loading failed and when no alarm passed the filters.
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so with stable ids declared an id identifies a list slot
        // rather than an alarm.
        return (position);
    }

    @Override
    public RemoteViews getLoadingView() {
        // null tells the host to show its default loading view.
        return(null);
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // Built fresh on each call; a position outside items gets the bare layout with no text or
        // click intent.
        RemoteViews row = new RemoteViews(context.getPackageName(),
                R.layout.list_row);
        if (items != null && items.size() > position) {
            final TvAlarmItem item = items.get(position);
            Calendar calendar = Calendar
                    .getInstance(AppConstants.VIETNAM_TIME_ZONE);
            // The time text and intents below use AppConstants.VIETNAM_TIME_ZONE, the zone the
            // headers were grouped in.
            calendar.setTimeInMillis(item.start);

            if (item.isHeader()) {
                row.setTextViewText(R.id.title, "" + item.getHeaderStringDate());
                // Hidden for headers and made visible again for alarms, because the two share one
                // layout.
                row.setViewVisibility(R.id.time, View.GONE);
                // Background colors are set only when SDK_INT is above 7.
                if (Build.VERSION.SDK_INT > 7) {
                    row.setInt(R.id.layout_root, "setBackgroundColor",
                            resources.getColor(
                                    R.color.widget_item_bg_default));
                }
            } else {
                String title = item.title;
                // The title is shown in full, followed by the station name in parentheses on a
                // second line.
                row.setTextViewText(R.id.title, title + "\n("
                        + item.stationName + ")");
                // Hour is not padded but minute is, so 18:03 fills "#hour#" with 18 and "#minute#"
                // with 03.
                row.setTextViewText(
                        R.id.time,
                        resources
                                .getString(R.string.widget_time)
                                .replace("#hour#",
                                        String.valueOf(calendar
                                                .get(Calendar.HOUR_OF_DAY)))
                                .replace("#minute#",
                                        String.format("%02d",
                                                calendar.get(Calendar.MINUTE))));

                row.setViewVisibility(R.id.time, View.VISIBLE);

                if (Build.VERSION.SDK_INT > 7) {
                    long now = System.currentTimeMillis();
                    // Milliseconds until start; a start 20 minutes away gives 1,200,000, under the
                    // 30-minute bound of 1,800,000, so widget_item_bg_30 is chosen, while a diff
                    // of zero or less picks widget_item_bg_00.
                    long diff = item.start - now;
                    if (diff <= 0) { // if it started already
                        row.setInt(R.id.layout_root, "setBackgroundColor",
                                resources
                                        .getColor(R.color.widget_item_bg_00));
                    } else if (diff < 30 * 60 * 1000) { // if it's in 30
                        // minutes
                        row.setInt(R.id.layout_root, "setBackgroundColor",
                                resources
                                        .getColor(R.color.widget_item_bg_30));
                    } else if (diff < 60 * 60 * 1000) { // if it's in 60
                        // minutes
                        row.setInt(R.id.layout_root, "setBackgroundColor",
                                resources
                                        .getColor(R.color.widget_item_bg_60));
                    } else {
                        row.setInt(R.id.layout_root, "setBackgroundColor",
                                resources
                                        .getColor(R.color.widget_item_bg_default));
                    }
                }
            }

            // Next, we set a fill-intent which will be used to fill-in the
            // pending intent template which is set on the collection view.

            if (item.isHeader()) {
                // A header opens the main tab screen at 05:00:00 on its day; the six-field set
                // keeps the milliseconds from item.start.
                calendar = Calendar
                        .getInstance(AppConstants.VIETNAM_TIME_ZONE);
                calendar.setTimeInMillis(item.start);
                calendar.set(calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH), 5, 0, 0);

                Intent fillInIntent = new Intent(context,
                        AppMainTabActivity.class);
                // The day view receives that 05:00 instant in epoch milliseconds.
                fillInIntent.putExtra("InitialDateTime",
                        calendar.getTimeInMillis());
                fillInIntent.putExtra("datefromwidget", true);
                fillInIntent.putExtra("tv.calleza.LIST_ITEM_TEXT",
                        "Position of the item Clicked:" + position);
                // Make it possible to distinguish the individual on-click
                // action of a given item
                row.setOnClickFillInIntent(R.id.layout_root, fillInIntent);
            } else {
                // item click
                calendar = Calendar
                        .getInstance(AppConstants.VIETNAM_TIME_ZONE);
                // Separate calendar in the display zone, used to fill the data URI with the local
                // start.
                calendar.setTimeInMillis(item.start);

                Intent fillInIntent = new Intent(context,
                        AlarmDetailsScreen.class);
                // The detail screen gets the alarm's station and start time as extras.
                fillInIntent.putExtra("StationId", item.stationId);
                fillInIntent.putExtra("StartTime",
                        item.start);
                fillInIntent.putExtra("datefromwidget", true);

                // Every placeholder gets a zero-padded number: a 6:30 start on day 12 of month
                // index 0 fills month 01, day 12, hour 06 and minute 30, and #channel# gets
                // stationId, so the URI changes with station and start minute.
                fillInIntent.setData(Uri.parse(context
                        .getString(R.string.widget_intent_data_details)
                        .replace("#year#",
                                String.format("%04d",
                                        calendar.get(Calendar.YEAR)))
                        .replace("#month#",
                                String.format("%02d", calendar.get(Calendar.MONTH) + 1 + (0)))
                        .replace("#day#",
                                String.format("%02d",
                                        calendar.get(Calendar.DATE)))
                        .replace("#hour#",
                                String.format("%02d",
                                        calendar.get(Calendar.HOUR_OF_DAY)))
                        .replace("#minute#",
                                String.format("%02d",
                                        calendar.get(Calendar.MINUTE)))
                        .replace("#channel#", String.valueOf(item.stationId))));
                fillInIntent.putExtra("key_to_detail", true);
                fillInIntent.putExtra("tv.calleza.LIST_ITEM_TEXT",
                        "Position of the item Clicked:" + position);
                fillInIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Make it possible to distinguish the individual on-click
                // action of a given item
                row.setOnClickFillInIntent(R.id.layout_root, fillInIntent);
            }
        }

        return (row);
    }

    @Override
    public int getViewTypeCount() {
        // One view type, since headers and alarms both use list_row.
        return (1);
    }

    @Override
    public boolean hasStableIds() {
        return (true);
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
    }

    @Override
    public void onDestroy() {
    }
}
