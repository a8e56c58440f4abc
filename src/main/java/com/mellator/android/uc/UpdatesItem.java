/*
 * Holds one update entry (code, name, date in epoch milliseconds, and message) and flattens it to
 * a Parcel so that it can travel inside an Intent.
 */
package com.mellator.android.uc;

import android.os.Parcel;
import android.os.Parcelable;

public class UpdatesItem implements Parcelable {
	public static final Parcelable.Creator<UpdatesItem> CREATOR = new Parcelable.Creator<UpdatesItem>() {
		public final UpdatesItem createFromParcel(final Parcel source) {
			return new UpdatesItem(source);
		}

		public final UpdatesItem[] newArray(final int size) {
			return new UpdatesItem[size];
		}
	};

	public int code;
	public String name;
	public long date;
	public String message;

	public UpdatesItem() {
		super();
	}

	private UpdatesItem(final Parcel source) {
		super();
		// Fields must be read in the same order that writeToParcel writes them: code, name, date,
		// then message.
		this.code = source.readInt();
		this.name = source.readString();
		this.date = source.readLong();
		this.message = source.readString();
	}

	public int describeContents() {
		return 0;
	}

	public String toString() {
		// Readable dump of every field, for example {code:3,name:...,date:0,message:...}.
		return "{code:" + code + ",name:" + name + ",date:" + date + ",message:" + message + "}";
	}

	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(code);
		dest.writeString(name);
		dest.writeLong(date);
		dest.writeString(message);
	}
}
