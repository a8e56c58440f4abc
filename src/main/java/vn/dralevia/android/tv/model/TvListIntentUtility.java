/*
 * Turns user actions on a program, an alarm or a search word into Android intents. A chooser
 * dialog handles searches, ACTION_WEB_SEARCH and ACTION_VIEW open the web, ACTION_SEND shares, and
 * ACTION_EDIT on the calendar events URI adds an event. Each public sendProgramInfo and
 * sendToCalendar overload builds a heading and a text through ProgramFormatter, from a
 * ProgramItem, a TvAlarmItem, or a station array plus an item. It then hands the pieces to one
 * private builder, so the share and calendar intents carry matching extras. A null item is ignored
 * and nothing is started. The class keeps no state.
 */
package vn.dralevia.android.tv.model;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.widget.Toast;

import com.ixletec.fragmenttabstudy.base.AppMainTabActivity;

import java.util.ArrayList;
import java.util.List;

import tv.belteren.R;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.common.ProgramFormatter;

public class TvListIntentUtility {

    /**
     * Shows a list dialog whose entries come from the search_target_menu string array. The tapped
     * position picks the action, so the array order must match cases 0 to 3, and any other
     * position does nothing. The work runs later in onClick on the UI thread, using the captured
     * word and tab.
     */
    public static void openSearchTarget(final AppMainTabActivity mActivity, final String word, final int selectedTab) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setItems(mActivity.getResources().getStringArray(R.array.search_target_menu), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Case 0 searches inside the app. It passes the word, a fixed list of target
                    // areas and a main area to a tab that the activity opens.
                    case 0: {
                        Bundle b = new Bundle();
                        b.putString("SearchKeyword", word);
                        List<Integer> broadcastList = new ArrayList<Integer>();

                        int temp = AppPreferences.getLastSelectedBroadcastClass(mActivity);
                        // On tab 1 the main area is the last selected MyBangumi id. On any other
                        // tab it is the last selected broadcast class; for example, selectedTab 0
                        // uses the broadcast class value.
                        int mainArea = (selectedTab == 1) ? AppPreferences.getLastSelectedMyBangumiId(mActivity) : temp;

                        // The five area codes are added in this order, with 105 before 104, and
                        // the receiving tab gets them in that same order in the int array.
                        broadcastList.add(Integer.valueOf(101));
                        broadcastList.add(Integer.valueOf(102));
                        broadcastList.add(Integer.valueOf(103));
                        broadcastList.add(Integer.valueOf(105));
                        broadcastList.add(Integer.valueOf(104));

                        // Bundle takes an int[], so the boxed list is copied element by element.
                        // The array length equals the list size, five here.
                        int[] areaArr = new int[broadcastList.size()];
                        for (int i = 0; i < areaArr.length; i++) {
                            areaArr[i] = broadcastList.get(i).intValue();
                        }
                        b.putIntArray("SearchTargetArea", areaArr);
                        b.putInt("SearchMainArea", mainArea);
                        mActivity.openTabWithExtras(b);
                        break;
                    }
                    case 1:
                        // Case 1 hands the word to the system web search. An empty word starts
                        // nothing.
                        TvListIntentUtility.searchToWeb(mActivity, word);
                        break;
                    case 2:
                        // The word is encoded and appended to the fixed URL. The URL is never
                        // empty, so sendToWeb always starts an activity here.
                        sendToWeb(mActivity, "https://vn.search.yahoo.com/search?p=" + Uri.encode(word));
                        break;
                    case 3:
                        // Case 3 opens the encyclopedia page for the encoded word, so spaces or
                        // slashes in the word stay inside the last path segment.
                        sendToWeb(mActivity, "https://vi.wikipedia.org/wiki/" + Uri.encode(word));
                        break;
                    default:
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * Only opens the chooser dialog. The search itself runs once the user picks an entry.
     */
    public static void searchByWord(AppMainTabActivity mActivity, String word, int selectedTab) {
        openSearchTarget(mActivity, word, selectedTab);
    }

    public static void searchByWord(AppMainTabActivity mActivity, String word, int selectedTab, int searchTarget)
    {
    }
    public static void searchToWeb(Context context, String searchKeyword)
    {
        // A null or empty keyword returns without building an intent. ActivityNotFoundException is
        // not caught here, so it reaches the caller when no web-search handler exists.
        if (searchKeyword != null && searchKeyword.length() > 0) {
            Intent it = new Intent(Intent.ACTION_WEB_SEARCH);
            it.putExtra(SearchManager.QUERY, searchKeyword);
            context.startActivity(it);
            return;
        }
    }

    /**
     * Shares through ACTION_SEND as text/plain. Besides subject and text it adds times, station
     * and program name under com.mellator.tvlist keys. Description and credits are added only when
     * non-empty, so receivers see them absent rather than blank.
     */
    private static void sendProgramInfo(Context context, String title, String text, long begin, long end, String channelName,
                                        String programName, String programDescription, String programCredits)
    {
        Intent it = new Intent(Intent.ACTION_SEND);
        it.setType("text/plain");
        it.putExtra(Intent.EXTRA_SUBJECT, title);
        it.putExtra(Intent.EXTRA_TEXT, text);
        // Begin and end go in as long extras, so receivers must read them with getLongExtra.
        it.putExtra("com.mellator.tvlist.beginTime", begin);
        it.putExtra("com.mellator.tvlist.endTime", end);
        it.putExtra("com.mellator.tvlist.stationName", channelName);
        it.putExtra("com.mellator.tvlist.programName", programName);
        if (programDescription != null && programDescription.length() > 0) {
            it.putExtra("com.mellator.tvlist.programDescription", programDescription);
        }
        if (programCredits != null && programCredits.length() > 0) {
            it.putExtra("com.mellator.tvlist.programCredits", programCredits);
        }

        // Starts the send intent directly rather than wrapping it in a chooser.
        context.startActivity(it);
    }

    /**
     * For a program whose channel name the caller already knows, this uses the heading and the
     * channel-based description from ProgramFormatter.
     */
    public static void sendProgramInfo(Context context, String channelName, ProgramItem program)
    {
        if (program != null) {
            sendProgramInfo(context,
                    ProgramFormatter.getProgramHeading(program),
                    ProgramFormatter.describeProgram(channelName, program),
                    program.start, program.end, channelName, program.title,
                    program.description, program.credits);
        }
    }

    public static void sendProgramInfo(Context context, TvAlarmItem alarm)
    {
        if (alarm != null) {
            sendProgramInfo(context,
                    ProgramFormatter.getAlarmTitle(alarm),
                    ProgramFormatter.formatAlarmDetail(alarm),
                    alarm.start, alarm.end, alarm.stationName, alarm.title,
                    alarm.description, alarm.credits);
        }
    }

    public static void sendProgramInfo(Context context, TvListStation[] stations, ProgramItem program)
    {
        if (program != null) {
            // The channel label is looked up by the program's station index. That index must lie
            // within the stations array, or an ArrayIndexOutOfBoundsException is thrown before any
            // intent is built.
            String channelName = stations[program.id.stationIndex].label;
            sendProgramInfo(context,
                    ProgramFormatter.getProgramTitle(program),
                    ProgramFormatter.describeProgramOnStation(stations, program),
                    program.start, program.end, channelName, program.title,
                    program.description, program.credits);
        }
    }

    private static void sendToCalendar(Context context, String programTitle, String description, long begin, long end, String channelName)
    {
        // Opens an event editor prefilled with begin, end and title, rather than inserting the
        // event directly.
        Intent it = new Intent(Intent.ACTION_EDIT).setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end)
                .putExtra(CalendarContract.Events.TITLE, programTitle);

        // An empty description leaves the extra unset. The description must not be null, since
        // length() is called on it.
        if (description.length() > 0) {
            it.putExtra(CalendarContract.Events.DESCRIPTION, description);
        }

        // The channel name becomes the event location.
        it.putExtra(CalendarContract.Events.EVENT_LOCATION, channelName);

        // When no app handles the calendar intent, a long toast is shown instead of letting the
        // exception escape.
        try {
            context.startActivity(it);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Please install google calender app", Toast.LENGTH_LONG).show();
        }
    }

    public static void sendToCalendar(Context context, String channelName, ProgramItem program)
    {
        if (program != null) {
            sendToCalendar(context,
                    ProgramFormatter.getProgramHeading(program),
                    ProgramFormatter.describeProgram(channelName, program),
                    program.start, program.end, channelName);
        }
    }


    public static void sendToCalendar(Context context, TvAlarmItem alarm)
    {
        if (alarm != null) {
            sendToCalendar(context,
                    ProgramFormatter.getAlarmTitle(alarm),
                    ProgramFormatter.formatAlarmDetail(alarm),
                    alarm.start, alarm.end, alarm.stationName);
        }
    }

    public static void sendToCalendar(Context context, TvListStation[] stations, ProgramItem program)
    {
        if (program != null) {
            // Same station-index lookup and bounds precondition as the share overload above.
            String channelName = stations[program.id.stationIndex].label;
            sendToCalendar(context,
                    ProgramFormatter.getProgramTitle(program),
                    ProgramFormatter.describeProgramOnStation(stations, program),
                    program.start, program.end, channelName);
        }
    }

    public static void sendToWeb(Context context, String url)
    {
        // A null or empty URL is ignored. Any other string is parsed as it is and opened with
        // ACTION_VIEW.
        if (url != null && url.length() > 0) {
            Uri uri = Uri.parse(url);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(it);
        }
    }
}
