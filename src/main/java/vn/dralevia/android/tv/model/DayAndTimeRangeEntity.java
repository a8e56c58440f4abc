/*
 * Holds one time range: an order number, start and end times as colon-separated text, an all-day
 * flag and a repeat string, built from explicit values, a cursor row or a JSON object. The hour
 * and minute getters split the time text at the colon and return -1 when the text is null or
 * empty. order1 starts as a copy of order and can then be changed on its own.
 */
package vn.dralevia.android.tv.model;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class DayAndTimeRangeEntity {
    private int order;
    private int order1;
    private String starTime = "";
    private String endTime = "";
    private Boolean isAllDay = false;
    private String repeat = "";

    public DayAndTimeRangeEntity(int order,String starTime, String endTime, Boolean isAllDay, String repeat) {
        this.order = order;
        this.order1 =order;
        this.starTime = starTime;
        this.endTime = endTime;
        this.isAllDay = isAllDay;
        this.repeat = repeat;
    }

    /**
     * Reads the columns by position: 0 order, 1 the all-day flag as text, 2 start, 3 end, 4
     * repeat. Only the exact text "true" makes the flag true.
     */
    public DayAndTimeRangeEntity(Cursor cursor){
        this.order = cursor.getInt(0);
        this.order1 = order;
        this.isAllDay = cursor.getString(1).equals("true")? true : false;
        this.starTime = cursor.getString(2);
        this.endTime = cursor.getString(3);
        this.repeat = cursor.getString(4);
    }

    public DayAndTimeRangeEntity(JSONObject jsonObject){
        try {
            // optString gives an empty string, never null, for a missing key, so each check
            // passes. A missing or mistyped key then makes the get call throw JSONException, which
            // is caught and printed, leaving that field and every later one at its default.
            if (jsonObject.optString("order")!= null)  {
                order = jsonObject.getInt("order");
                order1 =jsonObject.getInt("order");
            }
            if (jsonObject.optString("starTime")!=null)
                starTime = jsonObject.getString("starTime");
            if ( jsonObject.optString("endTime")!=null)
                endTime = jsonObject.getString("endTime");
            if (jsonObject.optString("isAllDay")!= null)
                isAllDay = jsonObject.getBoolean("isAllDay");
            if (jsonObject.optString("repeat")!=null)
                repeat = jsonObject.getString("repeat");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public Boolean getAllDay() {
        return isAllDay;
    }

    public int getEndHour(){
        // For example, "07:30" gives 7. Text with no colon is taken whole as the hour, and
        // non-numeric text throws NumberFormatException.
        if (endTime!= null&& endTime.length()>0)
            return  Integer.valueOf(endTime.split(":")[0]);
        else return -1;
    }
    public int getEndMinute(){
        // Takes the part after the colon, so "23:05" gives 5, since Integer.valueOf drops the
        // leading zero. Text with no colon throws ArrayIndexOutOfBoundsException.
        if (endTime!= null&& endTime.length()>0)
            return  Integer.valueOf(endTime.split(":")[1]);
        else return -1;
    }

    public String getEndTime() {
        return endTime;
    }

    public int getOrder() {
        return order;
    }

    public int getOrder1() {
        return order1;
    }

    public String getRepeat() {
        return repeat;
    }

    public String getStarTime() {
        return starTime;
    }
    public int getStartHour(){
        if (starTime!= null&& starTime.length()>0)
            return  Integer.valueOf(starTime.split(":")[0]);
        else return -1;
    }
    public int getStartMinute(){
        if (starTime!= null&& starTime.length()>0)
            return  Integer.valueOf(starTime.split(":")[1]);
        else return -1;
    }
    public void setAllDay(Boolean allDay) {
        isAllDay = allDay;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setOrder1(int order1) {
        this.order1 = order1;
    }

    public void setRepeat(String repeat) {
        this.repeat = repeat;
    }

    public void setStarTime(String starTime) {
        this.starTime = starTime;
    }
    @Override
    public String toString() {
        // order1 is left out of this text.
        return "DayAndTimeRangeEntity{" +
                "order=" + order +
                ", starTime='" + starTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", isAllDay=" + isAllDay +
                ", repeat='" + repeat + '\'' +
                '}';
    }
}
