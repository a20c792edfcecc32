package com.selbedex.xmap;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {

    /**
     * Returns the name of the main component registered from JavaScript.
     * This is used to schedule rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        // Must equal the name registered on the JavaScript side exactly, non-ASCII character
        // included.
        return "杏Map";
    }
}
