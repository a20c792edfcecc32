// Stand-in for React Native.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.ArrayList;
import java.util.Collection;

public class ReactContext extends ContextWrapper {

    private final Collection<NativeModule> mNativeModules = new ArrayList<>();
    private Activity mCurrentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    // the runtime adds the modules that it creates
    public Collection<NativeModule> getNativeModules() {
        return mNativeModules;
    }

    public void onHostResume(Activity activity) {
        // Only stored here, whereas React Native holds it weakly and notifies lifecycle listeners.
        mCurrentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }
}
