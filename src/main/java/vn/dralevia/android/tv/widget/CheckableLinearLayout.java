/*
 * A LinearLayout that reports and changes its checked state through its second child, so a whole
 * row can act as checkable. The child at index 1 must implement Checkable and is looked up after
 * inflation, so the checked-state calls need an XML-inflated layout.
 */
package vn.dralevia.android.tv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CheckableLinearLayout extends LinearLayout implements Checkable {
	private Checkable checkableChild;

	public CheckableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isChecked() {
		return checkableChild.isChecked();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		checkableChild = (Checkable) getChildAt(1);
	}

	@Override
	public void setChecked(boolean checked) {
		checkableChild.setChecked(checked);
	}

	@Override
	public void toggle() {
		checkableChild.toggle();
	}
}
