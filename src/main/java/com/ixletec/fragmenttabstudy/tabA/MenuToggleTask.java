/*
 * Posted by DragTouchListener on a short tap: flips the fragment's header visibility and sets the
 * menu button icon to match.
 */
package com.ixletec.fragmenttabstudy.tabA;

import tv.belteren.R;

final class MenuToggleTask implements Runnable {
    final DragTouchListener listener;

    MenuToggleTask(DragTouchListener dragTouchListener) {
        this.listener = dragTouchListener;
    }

    @Override
    public final void run() {
        this.listener.outer.setHeaderVisible(!this.listener.outer.headerVisible);
        // headerVisible is read after setHeaderVisible, so the icon follows the value that call
        // leaves, not the one before it.
        if (this.listener.outer.headerVisible) {
            this.listener.outer.menuButton.setImageResource(R.drawable.button_show_menu);
        } else {
            this.listener.outer.menuButton.setImageResource(R.drawable.button_hide_menu);
        }
    }
}
