// Stand-in for the LPA's application class (Google's SIM manager), which this machine lacks: only
// the accessor through which the module finds the slots manager.
package com.android.euicc;

import android.app.Application;

public class EuiccApplication extends Application {
    private UiccSlotsManager slots;

    public UiccSlotsManager getUiccSlotsManager() {
        if (slots == null) slots = new UiccSlotsManager(this);
        return slots;
    }
}
