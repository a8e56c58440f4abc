/*
 * Lets the user drag the floating menu button and turns a quick tap into a menu toggle: press
 * records the button's and finger's start positions, move shifts the button by the finger's travel
 * within screen limits, and release posts MenuToggleTask when the press lasted under 200 ms in
 * landscape.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;

final class DragTouchListener implements View.OnTouchListener {
    final ProgramGuideFragment outer;
    private float startRawX;
    private int startX;
    private float startRawY;
    private int startY;

    DragTouchListener(ProgramGuideFragment programGuideFragment) {
        this.outer = programGuideFragment;
    }

    private long downTime;

    @Override
    public final boolean onTouch(View touchedView, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            // 0, 1 and 2 are MotionEvent's ACTION_DOWN, ACTION_UP and ACTION_MOVE; other actions
            // return false and stay unconsumed.
            case 0:
                if (outer.visibleFlag) {
                    outer.visibleFlag = false;
                    outer.pendingTab = (int) outer.menuButton.getY();
                }
                this.startX = (int) outer.menuButton.getX();
                this.startY = (int) outer.menuButton.getY();
                this.startRawX = motionEvent.getRawX();
                this.startRawY = motionEvent.getRawY();
                this.downTime = Calendar.getInstance().getTimeInMillis();
                break;
            case 1:
                // a short tap toggles the menu
                if (Calendar.getInstance().getTimeInMillis() - this.downTime < 200 && outer.landscape) {
                    outer.handler.post(new MenuToggleTask(this));
                }
                break;
            case 2:
                if (motionEvent.getRawX() < ((float) (outer.screenWidth - outer.statusBarHeight)) && motionEvent.getRawX() > 50.0f) {
                    // New X is start X plus finger travel: button at 200, press at raw X 300,
                    // finger at 350 gives 250; moves apply only while raw X lies between 50 and
                    // screenWidth minus statusBarHeight.
                    outer.menuButton.setX((float) (((int) (motionEvent.getRawX() - this.startRawX)) + this.startX));
                }
                if (motionEvent.getRawY() < ((float) (outer.pendingTab + 70)) && motionEvent.getRawY() > 100.0f) {
                    outer.menuButton.setY((float) (((int) (motionEvent.getRawY() - this.startRawY)) + this.startY));
                }
                outer.rootLayout.updateViewLayout(outer.menuButton, outer.menuButtonParams);
                break;
            default:
                return false;
        }
        return true;
    }
}
