/*
 * Robolectric tests of the app's launch and of TDNetProxy.setProxy, built on Launch's helpers.
 * setProxy changes JVM-wide proxy properties, so they are cloned when each test instance is made
 * and put back after each test. The proxy test fakes registered broadcast receivers by writing
 * into the application's LoadedApk receiver map through reflection, then checks which receivers
 * get PROXY_CHANGE. The last test lowers SDK_INT to check that the version guard rejects and
 * leaves the properties alone.
 */
package com.selbedex.xmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.util.ArrayMap;
import android.webkit.WebView;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class XmapTest {

    /**
     * JUnit makes a new instance per test, so this snapshot is taken just before each test.
     */
    private final Properties saved = (Properties) System.getProperties().clone();

    @After
    public void restore() {
        // Swaps in the whole cloned set, so any property that setProxy added or changed is undone.
        System.setProperties(saved);
    }

    /**
     * The test expects receivers of exactly this class to be called and those of the subclass
     * below not to be; each received intent's action is recorded in order.
     */
    public static class ProxyChangeListenerReceiver extends BroadcastReceiver {
        final List<String> actions = new ArrayList<>();

        @Override
        public void onReceive(Context context, Intent intent) {
            actions.add(intent.getAction());
        }
    }

    /**
     * Behaves the same as its parent but under another class name, and must receive nothing.
     */
    public static class OtherReceiver extends ProxyChangeListenerReceiver {
    }

    private static List<String> proxyProperties() {
        // Order is proxySet, http host, http port, https host, https port, and an unset property
        // shows as null.
        return Arrays.asList(System.getProperty("proxySet"), System.getProperty("http.proxyHost"),
                System.getProperty("http.proxyPort"), System.getProperty("https.proxyHost"), System.getProperty("https.proxyPort"));
    }

    /**
     * Always asks for localhost:8888 with proxySet "true" and returns the Answer for inspection.
     */
    private static Launch.Answer setProxy() {
        Launch.Answer answer = new Launch.Answer();
        ((TDNetProxy) Launch.module("TDNetProxy")).setProxy("true", "localhost", 8888, answer);
        return answer;
    }

    @Test
    public void startShowsMainComponentAndDeclaresPermission() throws Exception {
        Activity activity = Launch.start();
        assertTrue(activity instanceof MainActivity);
        assertTrue(activity.getApplication() instanceof MainApplication);
        // ReactActivity tags the root view with getMainComponentName, so this checks the name
        // MainActivity gives.
        assertEquals("杏Map", Launch.root(activity).getTag());

        PackageInfo info = activity.getPackageManager().getPackageInfo("com.selbedex.xmap", PackageManager.GET_PERMISSIONS);
        // The app must define C2D_MESSAGE as its first permission with signature protection, and
        // must also request it.
        assertEquals(Manifest.permission.C2D_MESSAGE, info.permissions[0].name);
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, info.permissions[0].getProtection());
        assertTrue(Arrays.asList(info.requestedPermissions).contains(Manifest.permission.C2D_MESSAGE));
    }

    @Test
    public void setProxySetsPropertiesAndNotifiesListenersOncePerWebView() throws Exception {
        assertEquals("resolved {webviews_count=0}", setProxy().got); // no current activity yet
        Activity activity = Launch.start();
        // One WebView sits directly under the root and one inside a LinearLayout, so a count of 2
        // shows the search goes below the root's direct children.
        LinearLayout nested = new LinearLayout(activity);
        nested.addView(new WebView(activity));
        Launch.root(activity).addView(new WebView(activity));
        Launch.root(activity).addView(nested);
        ProxyChangeListenerReceiver listener = new ProxyChangeListenerReceiver();
        OtherReceiver other = new OtherReceiver();
        ArrayMap<BroadcastReceiver, Object> registered = new ArrayMap<>();
        registered.put(listener, null);
        registered.put(other, null);
        // mReceivers is keyed by context, so putting the map under the activity makes both
        // receivers look registered there.
        Object loadedApk = Application.class.getField("mLoadedApk").get(activity.getApplication());
        ReflectionHelpers.<ArrayMap<Context, Object>>getField(loadedApk, "mReceivers").put(activity, registered);

        Launch.Answer answer = setProxy();

        // http and https get the same host, and the port is stored as the string "8888".
        assertEquals(Arrays.asList("true", "localhost", "8888", "localhost", "8888"), proxyProperties());
        assertEquals("resolved {webviews_count=2}", answer.got);
        // Two WebViews give two PROXY_CHANGE intents to the one matching receiver.
        assertEquals(Collections.nCopies(2, "android.intent.action.PROXY_CHANGE"), listener.actions);
        assertEquals(0, other.actions.size());
    }

    @Test
    public void setProxyBelowKitKatRejectsAndChangesNothing() throws Exception {
        Launch.start();
        List<String> before = proxyProperties();
        // Robolectric resets SDK_INT after each test
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR2);
        Launch.Answer answer = setProxy();

        assertEquals("rejected E_SDK_LOWER: sdk too old", answer.got);
        // The rejection has to come before any property is written.
        assertEquals(before, proxyProperties());
    }
}
