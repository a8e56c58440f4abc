/*
 * Holds a start and end time of day parsed from an "H:M-H:M" string; -1 marks a part that was not
 * given, and isSet tells whether any text was supplied.
 */
package vn.dralevia.android.tv.model;

/*
 * Entity, model of time range in setting time (start time - end time).
 */

public class TimeRangeEntity {

	private int startHour = -1;
	private int endHour = -1;
	private int startMinute = -1;
	private int endMinute = -1;
	private Boolean isSet = false;
	
	public TimeRangeEntity(String time){
		if(time!=null&&time.length()>0) {
			this.isSet = true;
			// "9:05-17:30" gives 9, 5, 17 and 30. Text without "-" fails on timeRange[1], and a
			// non-numeric part throws NumberFormatException.
			String[] timeRange = time.split("-");
			String[] start = timeRange[0].split(":");
			String[] end = timeRange[1].split(":");
			// A side lacking ":" leaves its hour and minute at -1.
			if(start != null && start.length > 1) {
				this.startHour = Integer.parseInt(start[0]);
				this.startMinute = Integer.parseInt(start[1]);
			}
			if(end != null && end.length > 1) {
				this.endHour = Integer.parseInt(end[0]);
				this.endMinute = Integer.parseInt(end[1]);
			}
		} else {
			this.isSet = false;
		}
	}

	public int getEndHour() {
		return endHour;
	}

	public int getEndMinute() {
		return endMinute;
	}

	public String getEndTime() {
		return endHour + ":" + endMinute;
	}

	public Boolean getIsSet() {
		return isSet;
	}

	public int getStartHour() {
		return startHour;
	}

	public int getStartMinute() {
		return startMinute;
	}

	/**
	 * The result is not zero-padded: a start of 9:05 comes back as "9:5", and an unset start as
	 * "-1:-1".
	 */
	public String getStartTime() {
		return startHour + ":" + startMinute;
	}

	public void setEndHour(int endHour) {
		this.endHour = endHour;
	}

	public void setEndMinute(int endMinute) {
		this.endMinute = endMinute;
	}
	
	public void setIsSet(Boolean isSet) {
		this.isSet = isSet;
	}

	public void setStartHour(int startHour) {
		this.startHour = startHour;
	}

	public void setStartMinute(int startMinute) {
		this.startMinute = startMinute;
	}

}
