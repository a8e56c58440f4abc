/*
 * Plain holder of an id, two channel numbers and a label, with no behaviour beyond toString.
 */
package vn.dralevia.android.tv.model;

public class TvListDateOfWeek {

	public int id;
	
	public String channelNumber;
	
	public int channelNumber2;
	
	public String label;

	@Override
	public String toString() {
		// String fields are wrapped in single quotes, so a null prints as 'null'.
		return "TvListDateOfWeek{id=" + id + ", channelNumber='"
				+ channelNumber + "', channelNumber2=" + channelNumber2
				+ ", label='" + label + "'}";
	}
	
	
}
