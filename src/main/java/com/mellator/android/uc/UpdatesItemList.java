/*
 * Makes a list of UpdatesItem parcelable, so a whole update list can be sent through an Intent
 * extra; it is written as a typed list and rebuilt with UpdatesItem.CREATOR.
 */
package com.mellator.android.uc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;

public class UpdatesItemList extends ArrayList<UpdatesItem> implements Parcelable {
	public static final Parcelable.Creator<UpdatesItemList> CREATOR = new Parcelable.Creator<UpdatesItemList>() {
		public final UpdatesItemList createFromParcel(final Parcel source) {
			// createTypedArrayList reads back the list that writeTypedList wrote, using
			// UpdatesItem.CREATOR for each element.
			return new UpdatesItemList(source.createTypedArrayList(UpdatesItem.CREATOR));
		}

		public final UpdatesItemList[] newArray(final int size) {
			return new UpdatesItemList[size];
		}
	};

	private void addItems(UpdatesItem[] items) {
		for (UpdatesItem item : items) {
			add(item);
		}
	}

	public UpdatesItemList() {
		super();
	}

	public UpdatesItemList(final Collection<UpdatesItem> c) {
		super(c);
	}

	public UpdatesItemList(final UpdatesItem[] items) {
		// Sets the capacity to the array length before copying; a null array throws here.
		super(items.length);
		addItems(items);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeTypedList(this);
	}
}
