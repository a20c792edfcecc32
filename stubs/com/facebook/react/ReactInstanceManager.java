// Stand-in for React Native.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;

public class ReactInstanceManager {

    private final ReactApplicationContext mReactContext;

    ReactInstanceManager(Context applicationContext, List<ReactPackage> packages) {
        // Built eagerly here, whereas React Native builds it later and returns null until then.
        mReactContext = new ReactApplicationContext(applicationContext);
        for (ReactPackage reactPackage : packages) {
            mReactContext.getNativeModules().addAll(reactPackage.createNativeModules(mReactContext));
        }
    }

    public ReactContext getCurrentReactContext() {
        return mReactContext;
    }

    public void onHostResume(Activity activity) {
        mReactContext.onHostResume(activity);
    }
}
