package tv.calleza;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import vn.dralevia.android.tv.common.ProgramFormatter;

/**
	 * addTextChangedListener
	 */
	final class MyScheduleScreen$6 implements TextWatcher {

		final EditText editNameScheduleArea;
		final MyScheduleScreen screen;

		MyScheduleScreen$6(MyScheduleScreen screen,
                           EditText editNameScheduleArea) {
			this.screen = screen;
			this.editNameScheduleArea = editNameScheduleArea;
		}


		@Override
		public final void afterTextChanged(Editable s) {

			String temp = s.toString();

			String tempWith = ProgramFormatter.displayWidth(s.toString())+"";


			if(s != null && s.length() > 0){
				// Text wider than 20 display units is rolled back to the last accepted text.
				if(ProgramFormatter.displayWidth(s.toString())> 20
						&&
				ProgramFormatter.displayWidth(s.toString()) != screen.lastWidth)
				{
					// setText calls this method again with lastText, whose width equals lastWidth,
					// so it is accepted rather than reverted again.
					editNameScheduleArea.setText(screen.lastText);
				}else
				{
					// Remembers the last accepted state for the next rollback.
					screen.lastWidth = ProgramFormatter.displayWidth(s.toString());
					screen.lastText = s.toString();
				}
			}
		}
		@Override
		public final void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}
		@Override
		public final void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
	}
