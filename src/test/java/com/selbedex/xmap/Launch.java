/*
 * Holds helpers shared with XmapTest, plus a test that runs the app under Robolectric. start
 * drives the launcher activity through setup, and its resume step hands the activity to the React
 * context. module then looks up a native module in that context. Answer turns the promise's
 * outcome into a string that tests compare or print.
 */
package com.selbedex.xmap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The app's start (README.md); with -Dproxy.host it calls setProxy as JavaScript would. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** Starts the launcher's activity. */
    static Activity start() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        // Comes from the manifest's launcher entry; if no launcher activity is declared the intent
        // is null and the next line throws.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and visible, and the resume step makes this
        // the React context's current activity.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    static ViewGroup root(Activity activity) {
        // Child 0 of the content frame is the view given to setContentView, the React root view.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static NativeModule module(String name) {
        ReactApplication app = (ReactApplication) RuntimeEnvironment.getApplication();
        // get() throws NoSuchElementException when no module has that name.
        return app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext().getNativeModules()
                .stream().filter(module -> module.getName().equals(name)).findFirst().get();
    }

    static class Answer implements Promise {
        /**
         * Null until the promise is settled; a later settle overwrites an earlier one.
         */
        String got;

        public void resolve(Object value) {
            // Assumes the value is a WritableMap, so {webviews_count=2} becomes "resolved
            // {webviews_count=2}".
            got = "resolved " + ((WritableMap) value).toHashMap();
        }

        public void reject(String code, String message) {
            got = "rejected " + code + ": " + message;
        }

        public void reject(String code, Throwable throwable) {
            // A throwable shows through its toString, which is its class name and message.
            reject(code, String.valueOf(throwable));
        }
    }

    @Test
    public void launch() throws Exception {
        Activity activity = start();
        System.out.println("started " + activity.getClass().getName() + " showing " + root(activity).getTag());
        // Without -Dproxy.host the test only starts the app and prints the root tag.
        String host = System.getProperty("proxy.host");
        if (host != null) {
            // proxy.set defaults to "true", and proxy.port must be given with proxy.host because
            // parseInt(null) throws NumberFormatException.
            Answer answer = new Answer();
            ((TDNetProxy) module("TDNetProxy")).setProxy(System.getProperty("proxy.set", "true"), host,
                    Integer.parseInt(System.getProperty("proxy.port")), answer);
            // Read right after the call, so only an answer given before setProxy returns appears;
            // otherwise this prints null.
            System.out.println("setProxy " + answer.got);
            // ShadowLog captures android.util.Log output, and only entries tagged ReactNative are
            // echoed.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ReactNative")) {
                System.out.println(item.msg);
            }
        }
    }
}
