/*
 * Holds one alarm's settings in private fields that only the constructor sets and that nothing in
 * the class reads back.
 */
package vn.dralevia.android.tv.model;

import java.util.ArrayList;

public class AlarmSettingObject {
	private String alarmTime;
	private Boolean soundEnabled;
	private int modeOnDefault;
	private int modeOnSilentMode;
	private int modeOnCalling;
	private int soundVolume;
	private int vibrationType;
	private Boolean ledEnabled;
	private int ledColorId;
	private int ledFlashId;
	private int notificationBindingMode;
	private String selectRange1;
	private String selectRange2;
	private String selectRange3;
	private int[] dayNotAlarm;
	/**
	 * The empty list here is always replaced by the constructor's argument, so it is null whenever
	 * null is passed in.
	 */
	private ArrayList<DayAndTimeRangeEntity> timesNotAlarm = new ArrayList<DayAndTimeRangeEntity>();
	
	/**
	 * Stores each argument as given; the array and list are kept by reference, so later changes
	 * made through the caller's copies show up here.
	 */
	public AlarmSettingObject(String alarmTime, Boolean soundEnabled, int modeOnDefault, int modeOnSilentMode, 
			int modeOnCalling, int soundVolume, int vibrationType, Boolean ledEnabled, int ledColorId, 
			int ledFlashId, int notificationBindingMode, String selectRange1, String selectRange2, String selectRange3,
			int[] dayNotAlarm , ArrayList<DayAndTimeRangeEntity> timesNotAlarm) {
		super();
		this.alarmTime = alarmTime;
		this.soundEnabled = soundEnabled;
		this.modeOnDefault = modeOnDefault;
		this.modeOnSilentMode = modeOnSilentMode;
		this.modeOnCalling = modeOnCalling;
		this.soundVolume = soundVolume;
		this.vibrationType = vibrationType;
		this.ledEnabled = ledEnabled;
		this.ledColorId = ledColorId;
		this.ledFlashId = ledFlashId;
		this.notificationBindingMode = notificationBindingMode;
		this.selectRange1 = selectRange1;
		this.selectRange2 = selectRange2;
		this.selectRange3 = selectRange3;
		this.dayNotAlarm = dayNotAlarm;
		this.timesNotAlarm = timesNotAlarm;
	}
}
