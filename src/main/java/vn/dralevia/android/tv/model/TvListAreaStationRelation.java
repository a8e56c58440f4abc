/*
 * Plain holder linking an area id to a station id and that station's two channel numbers.
 */
package vn.dralevia.android.tv.model;

public class TvListAreaStationRelation {
	/** 地域ID */
	public int areaId;
	/** 放送局ID */
	public int stationId; 
	/** パッチチャンネル番号 */
	public String channelNumber; 
	/** チャンネル番号 */
	public int channelNumber2;
}
