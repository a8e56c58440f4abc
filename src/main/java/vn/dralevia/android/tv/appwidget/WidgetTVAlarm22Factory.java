/*
 * Supplies the rows of a collection app widget that lists upcoming TV alarms. The constructor
 * builds the list once, either from WidgetUpdaterService.cachedAlarms or from the "manual", "auto"
 * and "undef" TvAlarmStorage stores. It keeps only alarms that end later than 10 seconds from now
 * and adds a date header before each day's first alarm, using the Vietnam time zone. getViewAt
 * turns a header or alarm into a list_row view, colours alarms by how soon they start, and
 * attaches a fill-in intent for clicks. onDataSetChanged does nothing, so the rows stay those
 * built at construction.
 */
package vn.dralevia.android.tv.appwidget;

import android.annotation.SuppressLint;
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

@SuppressLint("NewApi")
public final class WidgetTVAlarm22Factory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Static and shared, and overwritten by every construction. The header code indexes it with 0
     * to 6.
     */
    public static String[] dayOfWeekLabels = null;
    /**
     * Null when loading failed with an IOException. getCount and getViewAt treat null as an empty
     * list.
     */
    private ArrayList<TvAlarmItem> alarmItems = new ArrayList<>();
    private int appWidgetId;
    private Context context = null;
    private Handler handler;
    Resources resources;

    public WidgetTVAlarm22Factory(Context context, Intent intent) {
        this.context = context;
        this.appWidgetId = intent.getIntExtra("appWidgetId", 0);
        this.handler = new Handler();
        this.resources = context.getResources();
        // Must be loaded before loadAlarmItems, which reads these labels when it builds header
        // text.
        dayOfWeekLabels = this.resources.getStringArray(R.array.day_of_week_labels);
        this.alarmItems = loadAlarmItems();
    }

    @Override
    public final void onCreate() {
    }

    @Override
    public final void onDestroy() {
    }

    @Override
    public final void onDataSetChanged() {
    }

    @Override
    public final boolean hasStableIds() {
        // Ids are list positions, as returned by getItemId.
        return true;
    }

    @Override
    public final RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view.
        return null;
    }

    @Override
    public final int getViewTypeCount() {
        // Headers and alarms share the list_row layout and differ only in what is filled in.
        return 1;
    }

    /**
     * Returns headers and alarms mixed in one list, an empty list when no alarm qualifies, or null
     * on an IOException.
     */
    private ArrayList<TvAlarmItem> loadAlarmItems() {
        ArrayList<TvAlarmItem> arrayList;
        try {
            // An alarm that ends within the next 10 seconds is dropped. For example, one ending at
            // now plus 5000 ms fails the end >= now + 10000 test.
            long currentTimeInMillis = System.currentTimeMillis() + 10000;
            Calendar instance = Calendar.getInstance();
            // Truncates to midnight today in the default time zone, unlike the Vietnam zone used
            // for grouping below.
            instance.set(Calendar.HOUR_OF_DAY, 0);
            instance.set(Calendar.MINUTE, 0);
            instance.set(Calendar.SECOND, 0);
            instance.set(Calendar.MILLISECOND, 0);
            long timeInMillis = instance.getTimeInMillis();
            ArrayList<TvAlarmItem> alarms = new ArrayList<>();
            // The cache is used when present. Otherwise the stores are read directly.
            if (WidgetUpdaterService.cachedAlarms == null) {
                TvAlarmStorage autoStore = new TvAlarmStorage(this.context, "auto");
                TvAlarmStorage manualStore = new TvAlarmStorage(this.context, "manual");
                TvAlarmStorage undefStore = new TvAlarmStorage(this.context, "undef");
                // Manual alarms are scanned before automatic ones, so they get the first places
                // under the caps.
                TvAlarmItem[] manualAlarms = manualStore.getAll();
                TvAlarmItem[] autoAlarms = autoStore.getAll();
                for (TvAlarmItem tvAlarmItem : manualAlarms) {
                    // Manual alarms stop at 150, and automatic ones fill up to 300 in total. With
                    // 200 eligible manual alarms, 150 are taken and up to 150 automatic ones
                    // follow. With 40 manual, up to 260 automatic can be added.
                    if (alarms.size() >= 150) {
                        break;
                    } else if (tvAlarmItem.end >= currentTimeInMillis && tvAlarmItem.end >= timeInMillis && !undefStore.contains(tvAlarmItem)) {
                        alarms.add(tvAlarmItem);
                    }
                }
                for (TvAlarmItem tvAlarmItem : autoAlarms) {
                    if (alarms.size() >= 300) {
                        break;
                    } else if (tvAlarmItem.end >= currentTimeInMillis && tvAlarmItem.end >= timeInMillis && !undefStore.contains(tvAlarmItem)) {
                        alarms.add(tvAlarmItem);
                    }
                }
                // In time order, as WidgetUpdaterService's cache is, so each day gets one header.
                Collections.sort(alarms);
            } else {
                // This path does not check the undef store, does not apply the 150 and 300 caps,
                // and does not sort.
                for (TvAlarmItem tvAlarmItem : WidgetUpdaterService.cachedAlarms) {
                    if (tvAlarmItem.end >= currentTimeInMillis && tvAlarmItem.end >= timeInMillis) {
                        alarms.add(tvAlarmItem);
                    }
                }
            }
            arrayList = new ArrayList<>();
            int length = alarms.size();
            // Only the calendar date of neighbouring items is compared, so the input must already
            // be sorted by start for each day to get exactly one header.
            if (length > 0) {
                int index = 0;
                while (true) {
                    if (index >= length) {
                        break;
                    }
                    TvAlarmItem tvAlarmItem = alarms.get(index);
                    Calendar day = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
                    day.setTimeInMillis(tvAlarmItem.start);
                    // For index 0 the item is compared with itself, and the index == 0 test gives
                    // it a header.
                    TvAlarmItem previous = index > 0 ? alarms.get(index - 1) : tvAlarmItem;
                    Calendar previousDay = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
                    previousDay.setTimeInMillis(previous.start);
                    // Insert a date header before the first item of each day
                    if (index == 0 || day.get(Calendar.DAY_OF_MONTH) != previousDay.get(Calendar.DAY_OF_MONTH) || day.get(Calendar.MONTH) != previousDay.get(Calendar.MONTH) || day.get(Calendar.YEAR) != previousDay.get(Calendar.YEAR)) {
                        TvAlarmItem header = new TvAlarmItem();
                        // MONTH is zero-based, so January's 0 becomes 1.
                        int month = day.get(Calendar.MONTH) + 0;
                        month += 1;
                        int dayOfMonth = day.get(Calendar.DAY_OF_MONTH);
                        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so dayOfWeek is 0..6 as an index into
                        // dayOfWeekLabels.
                        int dayOfWeek = day.get(Calendar.DAY_OF_WEEK) - 1;
                        header.setHeader(true);
                        // A day-of-week index outside 0 to 6 shows "ERROR" in place of a label.
                        header.setHeaderStringDate(this.resources.getString(R.string.widget_date).replace("#month#", String.valueOf(month)).replace("#day#", String.valueOf(dayOfMonth)).replace("#dow#", (dayOfWeek < 0 || dayOfWeek > 6) ? "ERROR" : dayOfWeekLabels[dayOfWeek]));
                        // The header copies start and stationId so that getViewAt can work out its
                        // date and click target.
                        header.start = tvAlarmItem.start;
                        header.stationId = tvAlarmItem.stationId;
                        arrayList.add(header);
                    }
                    arrayList.add(tvAlarmItem);
                    index += 1;
                }
            }
        } catch (IOException e) {
            // The whole result becomes null, not a partial list.
            arrayList = null;
        }
        return arrayList;
    }

    @Override
    public final RemoteViews getViewAt(int position) {
        TvAlarmItem tvAlarmItem;
        RemoteViews remoteViews = new RemoteViews(this.context.getPackageName(), R.layout.list_row);
        if (!(this.alarmItems == null || this.alarmItems.size() <= position)) {
            tvAlarmItem = this.alarmItems.get(position);
            Calendar instance = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
            instance.setTimeInMillis(tvAlarmItem.start);
            if (tvAlarmItem.isHeader()) {
                remoteViews.setTextViewText(R.id.title, new StringBuilder().append(tvAlarmItem.getHeaderStringDate()).toString());
                // Header rows hide the time column.
                remoteViews.setViewVisibility(R.id.time, View.GONE);
                if (Build.VERSION.SDK_INT > 7) {
                    remoteViews.setInt(R.id.layout_root, "setBackgroundColor", this.resources.getColor(R.color.widget_item_bg_default));
                }
            } else {
                // Titles longer than 13 characters are cut to 13 plus "…". The station name always
                // goes on a second line in parentheses.
                if (tvAlarmItem.title.length() > 13) {
                    remoteViews.setTextViewText(R.id.title, tvAlarmItem.title.substring(0, 13) + "…" + "\n" + "(" + tvAlarmItem.stationName + ")");
                } else {
                    remoteViews.setTextViewText(R.id.title, tvAlarmItem.title + "\n" + "(" + tvAlarmItem.stationName + ")");
                }
                // The hour is not padded and the minute is padded to two digits, so 9:05 fills in
                // "9" and "05".
                remoteViews.setTextViewText(R.id.time, this.resources.getString(R.string.widget_time).replace("#hour#", String.valueOf(instance.get(Calendar.HOUR_OF_DAY))).replace("#minute#", String.format("%02d", instance.get(Calendar.MINUTE))));
                remoteViews.setViewVisibility(R.id.time, View.VISIBLE);
                if (Build.VERSION.SDK_INT > 7) {
                    long currentTimeMillis = System.currentTimeMillis();
                    // j is the time left until the start, in milliseconds. At 0 or below (already
                    // started) the row gets bg_00, under 1 800 000 (30 min) bg_30, and under 3 600
                    // 000 (60 min) bg_60. For example, 45 minutes is 2 700 000 ms and gives bg_60.
                    long j = tvAlarmItem.start - currentTimeMillis;
                    if (j <= 0) {
                        remoteViews.setInt(R.id.layout_root, "setBackgroundColor", this.resources.getColor(R.color.widget_item_bg_00));
                    } else if (j < 1800000) {
                        remoteViews.setInt(R.id.layout_root, "setBackgroundColor", this.resources.getColor(R.color.widget_item_bg_30));
                    } else if (j < 3600000) {
                        remoteViews.setInt(R.id.layout_root, "setBackgroundColor", this.resources.getColor(R.color.widget_item_bg_60));
                    } else {
                        remoteViews.setInt(R.id.layout_root, "setBackgroundColor", this.resources.getColor(R.color.widget_item_bg_default));
                    }
                }
            }
            if (tvAlarmItem.isHeader()) {
                Calendar calendar = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
                calendar.setTimeInMillis(tvAlarmItem.start);
                // Moves to 05:00:00 Vietnam time on the header's day. This set call does not reset
                // MILLISECOND, so the start's millisecond part carries over.
                calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 5, 0, 0);
                Intent intent = new Intent(this.context, AppMainTabActivity.class);
                intent.putExtra("InitialDateTime", calendar.getTimeInMillis());
                intent.putExtra("datefromwidget", true);
                intent.putExtra("tv.calleza.LIST_ITEM_TEXT", "Position of the item Clicked:" + position);
                // A fill-in intent is merged into the click template set on the collection. It
                // carries only the extras that differ per row.
                remoteViews.setOnClickFillInIntent(R.id.layout_root, intent);
            } else {
                Calendar calendar = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
                calendar.setTimeInMillis(tvAlarmItem.start);
                Intent intent2 = new Intent(this.context, AlarmDetailsScreen.class);
                intent2.putExtra("StationId", tvAlarmItem.stationId);
                intent2.putExtra("StartTime", tvAlarmItem.start);
                intent2.putExtra("datefromwidget", true);
                // Fields are in Vietnam time and zero-padded into the URI template. For example,
                // month 3 becomes "03" and hour 7 becomes "07".
                intent2.setData(Uri.parse(this.context.getString(R.string.widget_intent_data_details).replace("#year#", String.format("%04d", calendar.get(Calendar.YEAR))).replace("#month#", String.format("%02d", (calendar.get(Calendar.MONTH) + 0) + 1)).replace("#day#", String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH))).replace("#hour#", String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY))).replace("#minute#", String.format("%02d", calendar.get(Calendar.MINUTE))).replace("#channel#", String.valueOf(tvAlarmItem.stationId))));
                intent2.putExtra("key_to_detail", true);
                intent2.putExtra("tv.calleza.LIST_ITEM_TEXT", "Position of the item Clicked:" + position);
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                remoteViews.setOnClickFillInIntent(R.id.layout_root, intent2);
            }
        }
        return remoteViews;
    }

    @Override
    public final int getCount() {
        // A null list counts as 0 rows.
        return this.alarmItems == null ? 0 : this.alarmItems.size();
    }

    @Override
    public final long getItemId(int position) {
        // The position is used as the id. This matches hasStableIds because the list never changes
        // after construction.
        return (long) position;
    }

}
