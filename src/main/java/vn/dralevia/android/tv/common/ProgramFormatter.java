/*
 * Turns programme and alarm records into display strings for the TV guide: schedule lines,
 * multi-line detail blocks, station labels, channel numbers and weekday lists, plus a column-width
 * measure for mixed-width text. Times are read through Calendars set to
 * AppConstants.VIETNAM_TIME_ZONE, so the output does not depend on the device's zone. Several
 * accessors return an empty string when start or end is not positive.
 */
package vn.dralevia.android.tv.common;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import tv.calleza.AppConstants;
import tv.belteren.R;

import vn.dralevia.android.tv.model.ProgramItem;
import vn.dralevia.android.tv.model.TvAlarmItem;
import vn.dralevia.android.tv.model.TvListStation;

public final class ProgramFormatter
{
  /**
   * Weekday abbreviations with Sunday first. formatSchedule replaces this shared array on every
   * call, according to the default locale's display language.
   */
  private static String[] dayNames = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };

  /**
   * Counts display columns. A character whose default-charset encoding is longer than one byte
   * counts two unless it lies in one of the listed half-width ranges. For example, "ab" gives 2,
   * while a CJK ideograph, which takes three UTF-8 bytes, adds 2.
   */
  public static int displayWidth(String text)
  {
    int width = 0;
    char[] chars = text.toCharArray();
    int count = chars.length;
    for (int j = 0; j < count; j++)
    {
      char c = chars[j];
      // Multi-byte characters outside the half-width ranges take two columns
      boolean halfWidth = ((c >= 0) && (c <= 255)) || ((65377 <= c) && (c <= 65500)) || ((65512 <= c) && (c <= 65518));
      // Latin-1 characters such as 'é' encode to two UTF-8 bytes but still count one, because they
      // fall in the first range.
      if ((Character.toString(c).getBytes().length > 1) && (!halfWidth))
        width += 2;
      else
        width += 1;
    }
    return width;
  }

  /**
   * Builds a line such as "05/03(Tue) 9:05 - 10:30" for a Tuesday start on the 5th of month 3 at
   * 09:05. The date comes only from the start time, and hours are not zero-padded while minutes
   * are.
   */
  private static String formatSchedule(long startMillis, long endMillis)
  {
    Calendar startCalendar = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
    startCalendar.setTimeInMillis(startMillis);
    Calendar endCalendar = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
    endCalendar.setTimeInMillis(endMillis);
    StringBuffer buffer = new StringBuffer();
    // Any other display language gets CN for Sunday and T2 to T7 for Monday to Saturday.
    if ("English".equalsIgnoreCase(Locale.getDefault().getDisplayLanguage()))
      dayNames = new String[] { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
    else
      dayNames = new String[] { "CN", "T2", "T3", "T4", "T5", "T6", "T7" };
    // MONTH is zero-based, hence the +1.
    buffer.append(String.format("%02d", startCalendar.get(Calendar.DAY_OF_MONTH)));
    buffer.append("/");
    buffer.append(String.format("%02d", 1 + startCalendar.get(Calendar.MONTH)));
    buffer.append("(");
    // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes the Sunday-first
    // array.
    buffer.append(dayNames[(-1 + startCalendar.get(Calendar.DAY_OF_WEEK))]);
    buffer.append(")");
    buffer.append(" ");
    // HOUR_OF_DAY runs 0–23.
    buffer.append(startCalendar.get(Calendar.HOUR_OF_DAY));
    buffer.append(":");
    buffer.append(String.format("%02d", startCalendar.get(Calendar.MINUTE)));
    buffer.append(" - ");
    buffer.append(endCalendar.get(Calendar.HOUR_OF_DAY));
    buffer.append(":");
    buffer.append(String.format("%02d", endCalendar.get(Calendar.MINUTE)));
    return buffer.toString();
  }

  /**
   * Joins the label for each day index with commas, so days [1, 3] gives label 1, a comma, then
   * label 3. Null or empty input gives "", and an index outside day_of_week_labels throws.
   */
  public static String formatWeekdays(Context context, ArrayList<Integer> days)
  {
    ArrayList labels = new ArrayList();
    String[] labelArray = context.getResources().getStringArray(R.array.day_of_week_labels);
    for (int i = 0; i < labelArray.length; i++)
      labels.add(labelArray[i]);
    StringBuffer buffer = new StringBuffer();
    if ((days != null) && (days.size() > 0))
      for (int j = 0; j < days.size(); j++)
      {
        if (j > 0)
          buffer.append(",");
        buffer.append((String)labels.get(days.get(j).intValue()));
      }
    return "" + buffer.toString();
  }

  /**
   * Lays out the title, then the station with d/m/yyyy and the time range, then the description
   * and credits. The buffer already holds the title and time line, so a non-null credits value
   * always starts on a new line. A null description or null credits is left out.
   */
  private static String formatProgramDetail(String title, String stationName, long startMillis, long endMillis, String description, String credits)
  {
    Calendar startCalendar = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
    startCalendar.setTimeInMillis(startMillis);
    Calendar endCalendar = Calendar.getInstance(AppConstants.VIETNAM_TIME_ZONE);
    endCalendar.setTimeInMillis(endMillis);
    StringBuffer buffer = new StringBuffer();
    buffer.append(title);
    buffer.append("\n");
    buffer.append(stationName);
    buffer.append(" ");
    buffer.append(startCalendar.get(Calendar.DAY_OF_MONTH));
    buffer.append("/");
    buffer.append(1 + startCalendar.get(Calendar.MONTH));
    buffer.append("/");
    buffer.append(startCalendar.get(Calendar.YEAR));
    buffer.append(" ");
    buffer.append(startCalendar.get(Calendar.HOUR_OF_DAY));
    buffer.append(":");
    buffer.append(String.format("%02d", startCalendar.get(Calendar.MINUTE)));
    buffer.append(" - ");
    buffer.append(endCalendar.get(Calendar.HOUR_OF_DAY));
    buffer.append(":");
    buffer.append(String.format("%02d", endCalendar.get(Calendar.MINUTE)));
    buffer.append("\n");
    if (description != null)
      buffer.append(description);
    if (credits != null)
    {
      if (buffer.length() > 0)
        buffer.append("\n");
      buffer.append(credits);
    }
    return buffer.toString();
  }

  public static String describeProgram(String stationName, ProgramItem item)
  {
    return formatProgramDetail(item.title, stationName, item.start, item.end, item.description, item.credits);
  }

  /**
   * Returns the given text unchanged when both times are positive, and an empty string otherwise.
   */
  public static String describeAlarm(String text, TvAlarmItem item)
  {
    if ((item.start > 0L) && (item.end > 0L))
      new StringBuilder().append(item.channelNumber).append("ch  ").append(text).append("--");
    else
      text = "";
    return text;
  }

  public static String formatProgramTime(ProgramItem item)
  {
    String time;
    if ((item.start > 0L) && (item.end > 0L))
      time = formatSchedule(item.start, item.end);
    else
      time = "";
    return time;
  }

  public static String formatAlarmTime(TvAlarmItem item)
  {
    String time = "";
    if ((item.start > 0L) && (item.end > 0L))
    {
      time = formatSchedule(item.start, item.end);
    }
    String result = time;
    return result;
  }

  /**
   * The station lookup runs before the time check, so an index outside the array throws even for
   * an unscheduled item.
   */
  public static String formatStationTime(TvListStation[] stations, ProgramItem item)
  {
    String label = stations[item.id.stationIndex].label;
    if ((item.start > 0L) && (item.end > 0L))
      return formatSchedule(item.start, item.end);
    return "";
  }

  public static String getProgramTitle(ProgramItem item)
  {
    return item.title;
  }

  public static String getAlarmTitle(TvAlarmItem item)
  {
    return item.title;
  }

  public static String formatStationLabel(TvListStation[] stations, ProgramItem item)
  {
    String label = stations[item.id.stationIndex].label;
    if ((item.start > 0L) && (item.end > 0L))
      return label;
    return "";
  }

  public static String getProgramHeading(ProgramItem item)
  {
    return item.title;
  }

  public static String formatAlarmDetail(TvAlarmItem item)
  {
    return formatProgramDetail(item.title, item.stationName, item.start, item.end, item.description, item.credits);
  }

  /**
   * The channel number is read only for scheduled items, so unscheduled ones never index the
   * array.
   */
  public static String getChannelNumber(TvListStation[] stations, ProgramItem item)
  {
    String channelNumber = "";
    if ((item.start > 0L) && (item.end > 0L))
      channelNumber = stations[item.id.stationIndex].channelNumber;
    return channelNumber;
  }

  /**
   * Unlike describeProgram, the station name is taken from the array at the item's station index.
   */
  public static String describeProgramOnStation(TvListStation[] stations, ProgramItem item)
  {
    return formatProgramDetail(item.title, stations[item.id.stationIndex].label, item.start, item.end, item.description, item.credits);
  }
}
