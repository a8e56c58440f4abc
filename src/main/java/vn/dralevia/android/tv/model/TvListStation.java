/*
 * Holds one broadcast station as an id, two channel numbers and a display label, and lets it
 * travel between Android components as a Parcelable.
 */
package vn.dralevia.android.tv.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TvListStation implements Parcelable {
    public int id;
    public String channelNumber;
    public int channelNumber2;
    public String label;


    public TvListStation()
    {
    }

    /**
     * Reads fields in the exact order writeToParcel writes them: int, string, int, string.
     * Changing one side without the other silently mixes up the values.
     */
    public TvListStation(Parcel in) {
        this.id = in.readInt();
        this.channelNumber = in.readString();
        this.channelNumber2 = in.readInt();
        this.label = in.readString();
    }

    public TvListStation(int id, String channelNumber,int channelNumber2,String label)
    {
        this.id = id;
        this.channelNumber = channelNumber;
        this.channelNumber2 = channelNumber2;
        this.label = label;
    }


    /**
     * The Parcelable framework looks up this static field to rebuild stations, either singly or as
     * arrays.
     */
    public static final Parcelable.Creator<TvListStation> CREATOR = new Parcelable.Creator<TvListStation>() {
        public TvListStation createFromParcel(Parcel in) {
            return new TvListStation(in);
        }

        public TvListStation[] newArray(int size) {
            return new TvListStation[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.channelNumber);
        dest.writeInt(this.channelNumber2);
        dest.writeString(this.label);
    }
}
