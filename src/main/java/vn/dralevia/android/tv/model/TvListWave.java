/*
 * Plain holder for an id, a short label and a full label, filled from a database cursor, a JSON
 * object, or field by field through setters.
 */
package vn.dralevia.android.tv.model;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class TvListWave {

    public int id;
    public String label;
    public String full_label;

    public TvListWave() {

    }

    /**
     * Reads by column position, so the query must select id, label and full label as its first
     * three columns, in that order.
     */
    public TvListWave(Cursor c) {
        this.id = c.getInt(0);
        this.label = c.getString(1);
        this.full_label = c.getString(2);
    }

    /**
     * Keys are read in the order id, full_label, label. A JSON error is printed and swallowed, so
     * fields read before the failure keep their values and the rest stay at their defaults: id 0,
     * labels null.
     */
    public TvListWave(JSONObject jsonObject) {
        try {
            if (jsonObject.optString("id") != null) {
                this.id = jsonObject.getInt("id");
            }

            if (jsonObject.optString("full_label") != null) {
                this.full_label = jsonObject.getString("full_label");
            }

            if (jsonObject.optString("label") != null) {
                this.label = jsonObject.getString("label");
            }
        } catch (JSONException jse) {
            jse.printStackTrace();
        }
    }

    public String getFull_label() {
        return full_label;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public void setFull_label(String full_label) {
        this.full_label = full_label;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
