/*
 * Sets a process-wide HTTP and HTTPS proxy on request from JavaScript, then pushes the change into
 * the current activity's WebViews. setProxy first writes the JVM system proxy properties. It then
 * collects WebViews by walking the view tree under the activity's content frame with the two
 * findAllWebViews methods. For each WebView it reaches the app's registered broadcast receivers by
 * reflection and calls onReceive, with a PROXY_CHANGE intent, on those whose class name contains
 * ProxyChangeListener. The promise resolves with the WebView count, or is rejected on an old SDK
 * or a layout error.
 */
package com.selbedex.xmap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.IllegalViewOperationException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Properties;

public class TDNetProxy extends ReactContextBaseJavaModule {

    /**
     * Kept so findAllWebViews can ask for the current activity when it is called rather than when
     * the module is built.
     */
    private ReactContext mReactContext;
    /**
     * Tag used for every debug and verbose log line written by this module.
     */
    private static final String  LOG_TAG = "ReactNative";

    /**
     * Promise error codes: a layout failure in setProxy, and an SDK below KitKat.
     */
    private static final String E_LAYOUT_ERROR = "E_LAYOUT_ERROR";
    private static final String E_SDK_LOWER = "E_SDK_LOWER";

    public TDNetProxy(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mReactContext = reactContext;
    }

    /**
     * JavaScript reaches this module under this name through the React Native bridge.
     */
    @Override
    public String getName() {
        return "TDNetProxy";
    }

    private ArrayList<WebView> findAllWebViews() {
        // Without a current activity no WebView is found. The search starts at the first child of
        // the content frame, which must be a ViewGroup.
        Activity activity = this.mReactContext.getCurrentActivity();
        if (activity == null) {
            return new ArrayList();
        }
        ViewGroup viewGroup = activity.findViewById(android.R.id.content);

        ViewGroup childGroup = (ViewGroup)viewGroup.getChildAt(0);

        return findAllWebViews(childGroup);
    }


    /**
     * Depth-first search that returns WebViews in view-tree order; the parent may itself be a
     * WebView, and an empty list comes back when nothing matches.
     */
    private ArrayList<WebView> findAllWebViews(ViewGroup parent) {
        ArrayList<WebView> webviews = new ArrayList();



        // WebView extends ViewGroup, so a WebView child takes the recursive branch below and is
        // added here by that call, which also searches the WebView's own children.
        if (parent instanceof WebView) {
            webviews.add((WebView)parent);
        }

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);

            // 判断该组件是否是容器组件，如果是，递归调用该方法　　　　
            if (child instanceof ViewGroup) {
                webviews.addAll(findAllWebViews((ViewGroup) child));
            } else if (child instanceof WebView) {
                webviews.add((WebView)child);
            }
        }

        return webviews;
    }

    /**
     * Exposed to JavaScript as an asynchronous method whose promise carries the outcome.
     */
    @ReactMethod
    public void setProxy(String proxySet, String proxyHost, int proxyPort, Promise promise) {
        // Below API 19 the promise is rejected before any property is touched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            promise.reject(E_SDK_LOWER, "sdk too old");
            return;
        }

        try {
            // These are JVM-wide system properties, shared by the whole process rather than scoped
            // to any one WebView.
            Properties props = System.getProperties();

            props.setProperty("proxySet", proxySet);
            props.setProperty("http.proxyHost", proxyHost);
            // The port is stored as its decimal text, so 8080 becomes "8080" for both the http and
            // https keys.
            props.setProperty("http.proxyPort", Integer.toString(proxyPort));

            props.setProperty("https.proxyHost", proxyHost);
            props.setProperty("https.proxyPort", Integer.toString(proxyPort));


            // With no current activity the list is empty, so the properties are still set, no
            // listener is notified, and the count resolves to 0.
            ArrayList<WebView> webviews = findAllWebViews();
            // Android 4.4 Kitkat API loadedAPK
            for (int i = 0; i < webviews.size(); i++) {
                WebView view = webviews.get(i);
                Log.d(LOG_TAG, "Get WebView:" + view);

                try {
                    // Every WebView in the activity returns the same application context, so with
                    // several WebViews the same listeners are notified once per WebView.
                    Context appContext = view.getContext().getApplicationContext();

                    // getField sees only public fields, including inherited ones, so this succeeds
                    // only if the application context's class exposes mLoadedApk publicly;
                    // otherwise NoSuchFieldException lands in the catch below.
                    Field loadedApkField = appContext.getClass().getField("mLoadedApk");
                    loadedApkField.setAccessible(true);
                    Object loadedApk = loadedApkField.get(appContext);
                    Class loadedApkClass = Class.forName("android.app.LoadedApk");
                    // mReceivers is read as a map whose values are themselves maps keyed by
                    // receiver objects; the outer loop walks those values and the inner loop walks
                    // their keys.
                    Field receiversField = loadedApkClass.getDeclaredField("mReceivers");
                    receiversField.setAccessible(true);
                    ArrayMap receivers = (ArrayMap) receiversField.get(loadedApk);
                    // Notify every registered proxy change listener directly
                    for (Object contextReceivers : receivers.values()) {
                        for (Object receiver : ((ArrayMap) contextReceivers).keySet()) {
                            Class clazz = receiver.getClass();
                            // Matching is by substring of the class name, so any receiver class
                            // whose name contains ProxyChangeListener is called.
                            if (clazz.getName().contains("ProxyChangeListener")) {
                                Method onReceiveMethod = clazz.getDeclaredMethod("onReceive", Context.class, Intent.class);
                                // The intent carries only the action and no proxy extras;
                                // onReceive is invoked directly on this thread rather than
                                // delivered as a broadcast.
                                Intent intent = new Intent("android.intent.action.PROXY_CHANGE");
                                onReceiveMethod.invoke(receiver, appContext, intent);
                            }
                        }
                    }
                    Log.d(LOG_TAG, "Setting proxy with >= 4.4 API successful!" + appContext.getPackageName());
                } catch (ClassNotFoundException e) {
                    StringWriter writer = new StringWriter();
                    e.printStackTrace(new PrintWriter(writer));
                    String errorStacktrace = writer.toString();
                    Log.v(LOG_TAG, e.getMessage());
                    Log.v(LOG_TAG, errorStacktrace);
                } catch (NoSuchFieldException e) {
                    StringWriter writer = new StringWriter();
                    e.printStackTrace(new PrintWriter(writer));
                    String errorStacktrace = writer.toString();
                    Log.v(LOG_TAG, e.getMessage());
                    Log.v(LOG_TAG, errorStacktrace);
                } catch (IllegalAccessException e) {
                    StringWriter writer = new StringWriter();
                    e.printStackTrace(new PrintWriter(writer));
                    String errorStacktrace = writer.toString();
                    Log.v(LOG_TAG, e.getMessage());
                    Log.v(LOG_TAG, errorStacktrace);
                } catch (IllegalArgumentException e) {
                    StringWriter writer = new StringWriter();
                    e.printStackTrace(new PrintWriter(writer));
                    String errorStacktrace = writer.toString();
                    Log.v(LOG_TAG, e.getMessage());
                    Log.v(LOG_TAG, errorStacktrace);
                } catch (NoSuchMethodException e) {
                    StringWriter writer = new StringWriter();
                    e.printStackTrace(new PrintWriter(writer));
                    String errorStacktrace = writer.toString();
                    Log.v(LOG_TAG, e.getMessage());
                    Log.v(LOG_TAG, errorStacktrace);
                } catch (InvocationTargetException e) {
                    StringWriter writer = new StringWriter();
                    e.printStackTrace(new PrintWriter(writer));
                    String errorStacktrace = writer.toString();
                    // String.valueOf turns a null message into the text "null" before logging.
                    Log.v(LOG_TAG, String.valueOf(e.getMessage()));
                    Log.v(LOG_TAG, errorStacktrace);
                }
            }

            Log.d(LOG_TAG, "proxySet:" + proxySet
                    + ", proxyHost:" + proxyHost
                    + ", proxyPort:" + proxyPort);
            // Resolves with a map holding webviews_count, the number of WebViews found, whether or
            // not notifying their listeners succeeded.
            WritableMap result = Arguments.createMap();
            result.putInt("webviews_count", webviews.size());
            promise.resolve(result);
        } catch (IllegalViewOperationException e) {
            promise.reject(E_LAYOUT_ERROR, e);
        }
    }
}
