/*
 * Holds one program listing entry whose start and end are epoch milliseconds and whose identity
 * comes from its ProgramId.
 */
package vn.dralevia.android.tv.model;

import android.graphics.Bitmap;

public class ProgramItem implements Comparable<ProgramItem> {

    public ProgramId id;

    public String title;

    public String channelNumber = "";
    public int channelNumber2 = 0;
    public int genre = 0;
    public String color = "#0070c0";
    public String bgColor = "#ffffff";
    public String description;

    public String date  = "";

    public String content;

    public int stationId;

    public String credits;

    public int stationIndx = 0;
    public String keyword = "";
    public String exclude = "";

    public long start;
    public long end;

    public Bitmap imgBmp;

    @Override
    public int compareTo(ProgramItem rhs) {
        // Ordering, hashing and non-identical equality all go through id, so they throw
        // NullPointerException while this item's id is null, until addItem has set it.
        if(rhs == null) throw new NullPointerException();
        return this.id.compareTo(rhs.id);
    }

    @Override
    public boolean equals(Object o) {
        if(super.equals(o)) {
            return true;
        } else if(o != null && o instanceof ProgramItem) {
            ProgramItem rhs = (ProgramItem)o;
            return this.id.equals(rhs.id);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

}
