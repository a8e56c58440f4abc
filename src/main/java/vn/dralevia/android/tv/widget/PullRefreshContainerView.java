/*
 * Stacks a header container above an internally created ListView and turns a downward drag, made
 * while the list is at its top, into a growing header. dispatchTouchEvent measures each move from
 * the down position and passes it to onPullDistance, which sizes the header through
 * setHeaderHeight and moves the state from ST_IDLE to ST_PULLING or ST_READY. On up or cancel,
 * ST_READY becomes ST_LOADING, which holds the header at pullThreshold. Any other state returns to
 * ST_IDLE with the header collapsed to 1 pixel. While in ST_LOADING every event goes straight to
 * the children.
 */
package vn.dralevia.android.tv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class PullRefreshContainerView extends LinearLayout {

	private ListView listView;
	private LinearLayout headerContainer;

    /**
     * Given in dips and turned into pixels once in initViews. headerHeight is not converted; it
     * starts at 60, which differs from 1, so the first setHeaderHeight(1) call takes effect.
     */
    private int pullThreshold = 60;
    private int headerHeight = 60;
    
    /**
     * Holds one of the ST_ constants. lastY is the Y of the previous event of any action, downY
     * the Y of the last ACTION_DOWN, and allowChildTouch tells whether children still share the
     * current gesture.
     */
    private int state;
    private float lastY;
    private int downY;
    private boolean allowChildTouch = true;
    
    private View headerView;
    
    public final static int ST_IDLE = 0;
    public final static int ST_PULLING = 1;
    public final static int ST_READY = 2;
    public final static int ST_LOADING = 3;

    /**
     * Maps a pull distance in pixels to a header height and state; zero or negative distances
     * change nothing. With pullThreshold 60, a distance of 10 is below 60/4 = 15, so the height
     * becomes 10 and the state stays. A distance of 30 gives height 30 and ST_PULLING, and 120
     * gives 60 + 60*60/120 = 90 and ST_READY.
     */
    private void onPullDistance(final int distance) {
        if (distance > 0) {
            if (pullThreshold / 4 <= distance && distance < pullThreshold) {
                setHeaderHeight(distance);
                setState(ST_PULLING);
            } else if (distance >= pullThreshold) {
            	// The pull past the threshold is damped by threshold/distance, so the height grows
            	// ever more slowly and stays below twice the threshold.
            	int newHeight = distance > pullThreshold ? (int) (pullThreshold + (distance - pullThreshold) * pullThreshold * 1f / distance) : distance; 
            	setHeaderHeight(newHeight);
            	setState(ST_READY);
            } else {
            	setHeaderHeight(distance);
            }
        }
    }
	
    private void initViews(final Context context) {
        // The compound multiplication below truncates to int, e.g. 60 dips at density 1.5 give 90
        // pixels.
        state = ST_IDLE;
        
        // convert lengths from dips to pixels
        pullThreshold *= context.getResources().getDisplayMetrics().density;

        setVerticalFadingEdgeEnabled(false);
        setVerticalScrollBarEnabled(false);
        
        setOrientation(LinearLayout.VERTICAL);
        
        headerContainer = new LinearLayout(context);
        addView(headerContainer);
        // Leaves the header collapsed until a pull begins.
        setHeaderHeight(1);
        
        // tạo và thêm header view
        TextView tv = new TextView(context);
        tv.setText("Default refresh header.");
        if (headerView != null) {
        	headerContainer.removeView(headerView);
        }
        headerContainer.addView(tv, 0);
        headerView = tv;
        
        ListView listView = new ListView(context);
        if (this.listView != null) {
        	this.removeView(this.listView);
        }
        this.listView = listView;
        
        ViewParent parent = this.listView.getParent();
        if (parent != null) {
        	((ViewGroup) parent).removeView(this.listView);
        }
        
        // The list fills the space under the header, so a taller header pushes the list down.
        this.listView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        addView(this.listView);
	}
	
    /**
     * Height 1 also shrinks the width to 1 pixel, while any other height spans the full width. An
     * unchanged height is skipped, so repeated moves at the same distance cause no relayout.
     */
    private void setHeaderHeight(int height) {
        if (headerHeight != height) {
            if (height == 1) {
                // header view sẽ không hiển thị khi chiều cao <2
                headerContainer.setLayoutParams(new LayoutParams(1, 1));
            } else {
            	headerContainer.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, height));
            }
            headerHeight = height;
        }
    }
	
	private void setState(int state) {
		switch (state) {
        case ST_IDLE:
            setHeaderHeight(1);
            break;
        case ST_PULLING:
            
            break;
        case ST_READY:
            
            break;
        case ST_LOADING:
            setHeaderHeight(pullThreshold);
            break;
        }
        this.state = state;
	}
	
	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = true;
        // diff is the Y change since the previous event, whatever its action; lastY is updated
        // even while loading.
        float diff = lastY;
        lastY = ev.getY();
        diff = lastY - diff;

        if (state == ST_LOADING) {
        	handled = super.dispatchTouchEvent(ev);
        } else {
        
            switch(ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                // Every later pull distance is measured from this point, and each new gesture lets
                // the children receive events again.
                downY = (int) ev.getY();
                allowChildTouch = true;
                
                handled = super.dispatchTouchEvent(ev);
                
                break;
            case MotionEvent.ACTION_MOVE:
                // The list counts as at its top when position 0 is first and sits at the top edge,
                // or when it has no children.
                if (listView.getFirstVisiblePosition() == 0) {
                    if(listView.getChildCount() == 0
                            || listView.getChildAt(0).getTop() == 0){
	                        // A move reaches the children unless it went down more than 5 pixels
	                        // since the last event or a pull is already under way. Once pulling,
	                        // upward moves also stay with the header, so the header can shrink
	                        // back.
	                        if(!(diff>5) && !(state==ST_PULLING || state==ST_READY)){
	                            allowChildTouch = true;
	                            handled = super.dispatchTouchEvent(ev);
	                        } else {
	                        	allowChildTouch = false;
	
	                            // Batched samples are replayed oldest first, then the current
	                            // point, so the header follows every point of a fast drag.
	                            int historySize = ev.getHistorySize();
	                            
	                            if (historySize > 0) {
	                            	for (int i = 0; i < historySize; i++) {
		                                onPullDistance((int) ev.getHistoricalY(i) - downY);
		                            }
		                            onPullDistance((int) ev.getY()-downY);
	                            } else {
	                            	onPullDistance((int) ev.getY()-downY);
	                            }
	                        }
                    } else {

                        handled = allowChildTouch ? super.dispatchTouchEvent(ev) : super.dispatchTouchEvent(ev);
                    }
                } else {

                    handled = allowChildTouch ? super.dispatchTouchEvent(ev) : super.dispatchTouchEvent(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if(state ==ST_READY)
                    setState(ST_LOADING);
                else
                    setState(ST_IDLE);

                // Children get a cancel instead of the up of a gesture the header consumed.
                if (allowChildTouch) {
                    handled = super.dispatchTouchEvent(ev);
                } else {
                    // The copy is sent as ACTION_CANCEL and then recycled, and handled stays true.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                break;
            default:
                handled = super.dispatchTouchEvent(ev);

                break;
            }
        }

        return handled;
    }
	
	public PullRefreshContainerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public PullRefreshContainerView(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs);
        initViews(context);
    }
}
