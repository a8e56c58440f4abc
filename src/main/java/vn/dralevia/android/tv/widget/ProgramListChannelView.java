/*
 * Feeds ProgramListView's grid from a ProgramChannelList. setPrograms stores the list and calls
 * the parent's applyPrograms, which recomputes the layout, clamps the scroll and redraws. The grid
 * then calls the three overridden hooks for the column count, the visible items and each column's
 * day start, so all sizing, scrolling and drawing stays in the parent.
 */
package vn.dralevia.android.tv.widget;

import android.content.Context;
import android.util.AttributeSet;

import vn.dralevia.android.tv.model.ProgramChannelList;
import vn.dralevia.android.tv.model.ProgramItem;
import vn.dralevia.android.tv.model.TvAlarmItem;
import vn.dralevia.android.tv.model.TvListDateOfWeek;

/**
 * The week grid of one channel: one column per day (DateOfWeekView is its header row), laid out,
 * scrolled and drawn like ProgramListView.
 */
public class ProgramListChannelView extends ProgramListView {

	private ProgramChannelList channelList;

	public ProgramListChannelView(Context context) {
		super(context);
	}

	public ProgramListChannelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProgramListChannelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public final void setPrograms(ProgramChannelList programs, TvAlarmItem[] alarmItems) {
		this.channelList = programs;
		applyPrograms(alarmItems);
	}

	@Override
	protected int getColumnCount() {
		// The field is read once into a local, so the null check and the call use the same list
		// even if setPrograms swaps it meanwhile.
		ProgramChannelList list = channelList;
		return list == null ? 0 : list.getStationCount();
	}

	@Override
	protected ProgramItem[] getItems(int startHour, int endHour, int startColumn, int endColumn) {
		ProgramChannelList list = channelList;
		return list == null ? new ProgramItem[0] : list.get(startHour, endHour, startColumn, endColumn);
	}

	@Override
	protected long getColumnDayStart(int column) {
		ProgramChannelList list = channelList;
		TvListDateOfWeek day = list == null ? null : list.getDateByIndex(column);
		// The column's date label is parsed by the list into the start time that drawNowLine
		// compares with now. With no list, or no date at that index, this returns -1, so that
		// column gets no now line.
		return day == null ? -1 : list.getCalendarFromString(day.label).getTimeInMillis();
	}
}
