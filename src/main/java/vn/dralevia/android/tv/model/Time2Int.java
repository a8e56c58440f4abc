/*
 * Converts hour, minute and second counts into milliseconds and formats epoch milliseconds as a
 * short date-time string; zero or negative counts contribute nothing.
 */
package vn.dralevia.android.tv.model;

import java.util.Calendar;

public class Time2Int{
    
    /* 時間のみセット */
    public long setTime(int h,int m,int s){
    	// setTime(1, 30, 15) sums 3,600,000 + 1,800,000 + 15,000 = 5,415,000.
    	long setTime = 0;
    	
    	setTime += setTimeHour(h);
    	setTime += setTimeMinutes(m);
    	setTime += setTimeSecond(s);
    	
    	return setTime;
    }

    /* 時間だけセット 引数は0から23まで。で使われる時間はミリ秒 */
    public long setTimeHour(int h){
    	//h = 8-9 = -1; h = 9-9 = 0
    	if(h > 0) h = (h * 1000 * 60 * 60);
    	else h = 0;
    	// The product is computed in int and widened on return; 23 hours gives 82,800,000, well
    	// inside int range.
    	return h;
    }

    /* 分だけセット 引数は0から59まで。で使われる時間はミリ秒 */
    public long setTimeMinutes(int m){
    	
    	//m = 8-59 = -51; m = 9-9 = 0
    	if(m > 0) m = (m * 1000 * 60);
    	else m = 0;
    	return m;
    }

   /* 秒だけセット 引数は0から59まで。で使われる時間はミリ秒 */
    public long setTimeSecond(int s){
    	//s = 8-59 = -51; s = 9-9 = 0
    	if(s > 0) s = (s * 1000);
    	else s = 0;
    	return s;
    }
    
	public String getDayString(long currentTimeMillis) {
		Calendar currentTime=Calendar.getInstance();
    	String strUsed_date=" ";
    	currentTime.setTimeInMillis(currentTimeMillis);
    	// Calendar months start at 0, hence the +1. No field is zero-padded, and the default time
    	// zone of Calendar.getInstance() applies.
    	strUsed_date = currentTime.get(Calendar.YEAR) + "/"  + 
    	(currentTime.get(Calendar.MONTH)+1) + "/" + 
    	currentTime.get(Calendar.DATE)+ "-" + 
    	currentTime.get(Calendar.HOUR_OF_DAY) +"h"+currentTime.get(Calendar.MINUTE)+"'" ;
		return strUsed_date;
	}
    
}
