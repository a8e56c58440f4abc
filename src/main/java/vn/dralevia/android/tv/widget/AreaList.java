package vn.dralevia.android.tv.widget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Ordered list of AreaEntry without duplicates: every add path removes an existing equal entry.
 */
public final class AreaList extends ArrayList<AreaList.AreaEntry> {

	/**
	 * Entries order by major, then by minor. toString gives "major\tminor", the line format
	 * AreaStorage.parseEntry reads back.
	 */
	public static class AreaEntry implements Comparator<AreaEntry> {
		public int major;
		public int minor;

		public AreaEntry(int major, int minor) {
			this.major = major;
			this.minor = minor;
		}

		public int compare(AreaEntry entry1, AreaEntry entry2) {
			return entry1.major != entry2.major ? entry1.major - entry2.major
					: entry1.minor - entry2.minor;
		}

		@Override
		public boolean equals(Object o) {
			if (o == null || !(o instanceof AreaEntry))
				return false;

			AreaEntry entry = (AreaEntry) o;
			return major == entry.major && minor == entry.minor;
		}

		@Override
		public int hashCode() {
			return Long.valueOf(major << 32 | minor).hashCode();
		}

		@Override
		public String toString() {
			return (new StringBuffer(16)).append(major).append("\t")
					.append(minor).toString();
		}
	}

	private String name = null;

	public AreaList() {
		super();
	}

	public String getName() {
		return name;
	}

	/**
	 * Insert entry to this list. If this list contains it already, remove the
	 * previous one before insertion.
	 */
	public void insert(int index, AreaEntry object) {
		// Adds first, then drops the old copy, which has shifted one place right if it was at or
		// after index. Example: [A,B,C].insert(1, C) gives [A,C,B,C] and removes index 3 to leave
		// [A,C,B]. insert(2, A) gives [A,B,A,C] and removes index 0 to leave [B,A,C].
		int i = indexOf(object);
		// super.add avoids recursing into the overridden add(int, AreaEntry).
		super.add(index, object);
		if (i != -1)
			if (i >= index)
				super.remove(i + 1);
			else
				super.remove(i);
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Add entry to the end of this list. If this list contains it already,
	 * move it to the end.
	 */
	public boolean addEntry(AreaEntry object) {
		if (object == null)
			throw new NullPointerException();

		// Optimisation
		int i = indexOf(object);
		// Already last: the list is unchanged and false is returned.
		if (i != -1)
			if (i == size() - 1)
				return false;
			else
				remove(i);

		// super.add, because add(AreaEntry) would loop back here.
		return super.add(object);
	}

	/**
	 * Insert entry to this list. If this list contains it already, remove the
	 * previous one before insertion. (Warning: not efficient procedure!)
	 */
	@Override
	public void add(int index, AreaEntry object) {
		insert(index, object);
	}

	/**
	 * Add entry to the end of this list. If this list contains it already,
	 * move it to the end.
	 */
	@Override
	public boolean add(AreaEntry object) {
		return addEntry(object);
	}

	/**
	 * Add entries to the end of this list. Entries this list contains already
	 * are removed before insertion.
	 */
	@Override
	public boolean addAll(Collection<? extends AreaEntry> collection) {
		if (collection == null)
			throw new NullPointerException();
		Iterator<? extends AreaEntry> i;
		// prevent runtime exception before any change to the list
		for (i = collection.iterator(); i.hasNext();)
			if (i.next() == null)
				throw new IllegalArgumentException();

		// remove duplicated entries before insertion
		for (i = collection.iterator(); i.hasNext();) {
			AreaEntry entry = i.next();
			int j = indexOf(entry);
			// Optimisation
			if (j == -1)
				continue;
			remove(j);
		}

		return super.addAll(collection);
	}

}
