package com.briradex.tech;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import techportal.CompanyServer;

/**
 * The device's part, for the tests and the Launch runner: an installed WebView package, the
 * company's server, and the setup page's script calling the plugin through the bridge.
 */
final class Device {
    private static int calls;

    private Device() {}

    static void prepare() throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webView);
        CompanyServer.start();
    }

    static String loadedUrl(ActivityController<MainActivity> app) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app.get().getBridge().getWebView()).getLastLoadedUrl();
    }

    /** Posts a plugin call as Capacitor's JavaScript does and returns the answer evaluated back. */
    static JSONObject call(ActivityController<MainActivity> app, String method, String options) throws JSONException {
        WebView web = app.get().getBridge().getWebView();
        String id = String.valueOf(++calls);
        ((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"" + id + "\",\"pluginId\":\"OrbitarTech\",\"methodName\":\"" + method
                + "\",\"options\":" + options + ",\"type\":\"message\"}");
        // The plugin runs on Capacitor's own thread and answers through the main looper, where a
        // recreate may follow the answer: each main task is run alone to catch it.
        String answer = null;
        for (int step = 0; answer == null; step++) {
            if (step == 100) {
                throw new IllegalStateException("No answer to " + method);
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).runOneTask();
            String script = shadowOf(web).getLastEvaluatedJavascript();
            if (script != null && script.contains("\"callbackId\":\"" + id + "\"")) {
                answer = script;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return new JSONObject(answer.substring(answer.indexOf('(') + 1, answer.lastIndexOf(')')));
    }
}
