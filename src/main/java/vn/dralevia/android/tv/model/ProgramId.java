/*
 * Identifies a program by station index and start minute counted from 05:00 of its broadcast day,
 * and orders, compares and hashes on those two values through one combined hash.
 */
package vn.dralevia.android.tv.model;

import java.util.Calendar;

public class ProgramId implements Comparable<ProgramId>{

    public int stationIndex;
    public int start;
    public int hash;

    public ProgramId(int stationIndex, Calendar startDate, ProgramItem item) {
        super();
        this.stationIndex = stationIndex;
        // Minutes since 05:00 of the item's date: a 07:30 start gives 150, and with station 3 the
        // hash is 15003; ordering by hash sorts by start then station while station indices stay
        // below 100.
        this.start = (int)((item.start - startDate.getTimeInMillis())/60000l);
        this.hash = this.start * 100 + this.stationIndex;
    }

    public ProgramId(ProgramId src) {
        super();
        this.stationIndex = src.stationIndex;
        this.start = src.start;
        this.hash = src.hash;
    }

    public static boolean equals(ProgramId lhs, ProgramId rhs) {
        if(lhs == null && rhs == null) return true;
        if(lhs != null) {
            return lhs.equals(rhs);
        }
        return false;
    }

    @Override
    public int compareTo(ProgramId rhs) {
        return this.hash - rhs.hash;
    }

    @Override
    public boolean equals(Object o) {
        if(o != null && o instanceof ProgramId) {
            ProgramId rhs = (ProgramId)o;
            return (this.stationIndex == rhs.stationIndex &&
                    this.start == rhs.start);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.hash;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("stationIndex = ").append(String.format("%02d", stationIndex)).append(", ");
        // For start 150 this prints "+150(+2:30)".
        buf.append("start = ").append(String.format("%+04d", start)).append("(");
        buf.append(String.format("%+02d", start / 60)).append(":").append(String.format("%02d", start % 60)).append(")");
        return buf.toString();
    }

}
