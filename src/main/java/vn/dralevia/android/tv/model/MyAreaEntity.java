package vn.dralevia.android.tv.model;

/*
 * Entity, one of the user's my-areas: its id (the n of myarea_<n>.dat) and its display name.
 */

public class MyAreaEntity {

	private final int areaId;
	private final String areaName;

	public MyAreaEntity(int areaId, String areaName) {
		this.areaId = areaId;
		this.areaName = areaName;
	}

	public int getAreaId() {
		return areaId;
	}

	public String getAreaName() {
		return areaName;
	}
}
