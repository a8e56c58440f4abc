/*
 * Holds one color entry keyed by an id and a gene string: a text color, a background color, their
 * default values and two integer flags. It can be filled from explicit values, from a database
 * cursor row, or from a JSON object that may use single-letter or named keys. The four color
 * getters normalize the stored string in place on each call, adding a leading "#" and mapping
 * "transparent" to "#FFFFFF", so the fields may hold raw values until a getter has run.
 */
package vn.dralevia.android.tv.model;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class PgColorGene {

    public int id;
    public int activeColor;
    /**
     * Defaults to 1; the explicit-value and cursor constructors overwrite it, and the JSON
     * constructor keeps it only when neither "h" nor "active" is present.
     */
    public int active = 1;
    public String gene;
    public String colorCode;
    public String bgCode;
    public String defaultColor;
    public String defaultBackgroundColor;

    /**
     * Leaves defaultColor and defaultBackgroundColor null and activeColor 0.
     */
    public PgColorGene(int id, String gene, String colorCode, String bgCode, int active) {
        this.id = id;
        this.gene = gene;
        this.colorCode = colorCode;
        this.bgCode = bgCode;
        this.active = active;
    }

    /**
     * Reads the cursor's current row by column position, so the query must return at least nine
     * columns in this order; column 5 is not read.
     */
    public PgColorGene(Cursor cursor){
        this.id = cursor.getInt(0);
        this.gene = cursor.getString(1);
        this.colorCode = cursor.getString(2);
        this.bgCode = cursor.getString(3);
        this.active = cursor.getInt(4);

        this.defaultColor = cursor.getString(6);
        this.defaultBackgroundColor = cursor.getString(7);
        this.activeColor = cursor.getInt(8);
    }

    public PgColorGene(JSONObject json){
        // Keys are checked in a fixed order and later keys overwrite earlier ones: "id" replaces
        // "a", "name" replaces "b" and "gene" replaces both, "code" and then "colorCode" replace
        // "c", "bgcode" and then "bgCode" replace "d". Any JSONException, such as a non-numeric
        // "a", stops reading at that key, leaves the remaining fields at their defaults and is
        // only logged.
        try {
            if (json.has("a") && json.optString("a") != null) {
                this.id = json.getInt("a");
            }
            if (json.has("b") && json.optString("a") != null) {
                this.gene = json.getString("b");
            }
            if (json.has("c") && json.optString("c") != null) {
                this.colorCode = json.getString("c");
            }
            if (json.has("d") && json.optString("d") != null) {
                this.bgCode = json.getString("d");
            }
            if (json.has("e") && json.optString("e") != null) {
                this.defaultColor = json.getString("e");
            }
            if (json.has("f") && json.optString("f") != null) {
                this.defaultBackgroundColor = json.getString("f");
            }
            if (json.has("g") && json.optString("g") != null) {
                this.activeColor = json.getInt("g");
            }
            if (json.has("h") && json.optString("h") != null) {
                this.active = json.getInt("h");
            }
            if (json.has("id") && json.optString("id") != null) {
                this.id = json.getInt("id");
            }
            if (json.has("name") && json.optString("name") != null) {
                this.gene = json.getString("name");
            }
            if (json.has("gene") && json.optString("gene") != null) {
                this.gene = json.getString("gene");
            }
            if (json.has("code") && json.optString("code") != null) {
                String code = json.getString("code");
                // Adds "#" only if the string has none anywhere, so "ff0000" becomes "#ff0000"
                // while "#ff0000" is kept as is.
                if (!code.contains("#")) {
                    code = "#" + code;
                }				
                this.colorCode = code;
            }
            if (json.has("colorCode") && json.optString("colorCode") != null) {
                String code = json.getString("colorCode");
                if (!code.contains("#")) {
                    code = "#" + code;
                }				
                this.colorCode = code;
            }
            if (json.has("bgcode") && json.optString("bgcode") != null) {
                String code = json.getString("bgcode");
                if (!code.contains("#")) {
                    code = "#" + code;
                }		
                this.bgCode = code;
            }
            if (json.has("bgCode") && json.optString("bgCode") != null) {
                String code = json.getString("bgCode");
                if (!code.contains("#")) {
                    code = "#" + code;
                }		
                this.bgCode = code;
            }
            if (json.has("active") && json.optString("active") != null) {
                // Accepts either the strings "true"/"false" or a number; for example "true" gives
                // 1, "false" gives 0 and 0 gives 0, while any other text makes getInt throw.
                if (json.getString("active").equals("true") || json.getString("active").equals("false")) {
                    if (json.getString("active").equals("true")) {
                        this.active = 1;
                    } else {
                        this.active = 0;
                    }
                } else {
                    this.active = json.getInt("active");
                }
            }

            // When "defaultColor" is absent this copies colorCode, replacing any value read from
            // "e"; "defaultBackgroundColor" below treats "f" the same way with bgCode.
            if (json.has("defaultColor") && json.optString("defaultColor") != null) {
                this.defaultColor = json.getString("defaultColor");
            } else {
                this.defaultColor = this.colorCode;
            }

            if (json.has("defaultBackgroundColor") && json.optString("defaultBackgroundColor") != null) {
                this.defaultBackgroundColor = json.getString("defaultBackgroundColor");
            } else {
                this.defaultBackgroundColor = this.bgCode;
            }

            if (json.has("activeColor") && json.optString("activeColor") != null) {
                if (json.getString("activeColor").equals("true") || json.getString("activeColor").equals("false")) {
                    if (json.getString("activeColor").equals("true")) {
                        this.activeColor = 1;
                    } else {
                        this.activeColor = 0;
                    }
                } else {
                    this.activeColor = json.getInt("activeColor");
                }
            } else {
                // Without an "activeColor" key the flag becomes 1, replacing any value read from
                // "g".
                this.activeColor = 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getActive() {
        return active;
    }

    public int getActiveColor() {
        return activeColor;
    }

    public String getBgCode() {
        // Mutates the field: "transparent" or "#transparent" becomes "#FFFFFF", and a value
        // without "#" gets one prepended, so "00ff00" is stored and returned as "#00ff00"; null
        // stays null.
        if(this.bgCode != null && this.bgCode.replace("#","").equals("transparent")) this.bgCode = "#FFFFFF";
        if(this.bgCode != null && !this.bgCode.contains("#")){
            this.bgCode = "#"+this.bgCode;
        }
        return bgCode;
    }

    public String getColorCode() {
        // Same in-place normalization as getBgCode, applied to colorCode.
        if(this.colorCode != null && this.colorCode.replace("#","").equals("transparent")) this.colorCode = "#FFFFFF";
        if(this.colorCode != null && !this.colorCode.contains("#")){
            this.colorCode = "#"+this.colorCode;
        }
        return colorCode;
    }

    public String getDefaultBackgroundColor() {
        // Same in-place normalization as getBgCode, applied to defaultBackgroundColor.
        if(this.defaultBackgroundColor != null && this.defaultBackgroundColor.replace("#","").equals("transparent")) this.defaultBackgroundColor = "#FFFFFF";
        if(this.defaultBackgroundColor != null && !this.defaultBackgroundColor.contains("#")){
            this.defaultBackgroundColor = "#"+this.defaultBackgroundColor;
        }
        return defaultBackgroundColor;
    }

    public String getDefaultColor() {
        // Same in-place normalization as getBgCode, applied to defaultColor.
        if(this.defaultColor != null &&  this.defaultColor.replace("#","").equals("transparent")) this.defaultColor = "#FFFFFF";
        if(this.defaultColor != null && !this.defaultColor.contains("#")){
            this.defaultColor = "#"+this.defaultColor;
        }
        return defaultColor;
    }

    public String getGene() {
        return gene;
    }

    public int getId() {
        return id;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public void setActiveColor(int activeColor) {
        this.activeColor = activeColor;
    }

    /**
     * Stores the value as given; normalization happens only when getBgCode is called.
     */
    public void setBgCode(String bgCode) {
        this.bgCode = bgCode;
    }

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    public void setDefaultBackgroundColor(String defaultBackgroundColor) {
        this.defaultBackgroundColor = defaultBackgroundColor;
    }

    public void setDefaultColor(String defaultColor) {
        this.defaultColor = defaultColor;
    }

    public void setGene(String gene) {
        this.gene = gene;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // Prints the raw fields, so colors appear normalized only after their getters have run.
        return "PgColorGene{" +
                "id=" + id +
                ", gene='" + gene + '\'' +
                ", colorCode='" + colorCode + '\'' +
                ", bgCode='" + bgCode + '\'' +
                ", defaultColor='" + defaultColor + '\'' +
                ", defaultBackgroundColor='" + defaultBackgroundColor + '\'' +
                ", activeColor=" + activeColor +
                ", active=" + active +
                '}';
    }
}
