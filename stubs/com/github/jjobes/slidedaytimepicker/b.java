// Stand-in for the slide day/time picker's listener under the short name the code calls (b). The
// code only declares a listener of this type (AlarmPrefFragment.timePicker) and opens no picker,
// so the listener type is all that is called: two callbacks, a(Date) and b(Date), each handed a
// picked date and time.
package com.github.jjobes.slidedaytimepicker;

import java.util.Date;

public abstract class b {

    public abstract void a(Date date);

    public abstract void b(Date date);
}
