package com.briradex.tech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * ACME is the origin a valid saved company resolves to, and DASHBOARD is the page the app is
     * expected to open for it.
     */
    private static final String ACME = "https://acme.techportal.example";
    /**
     * The setup page is expected on Capacitor's local origin whenever no valid company is saved.
     */
    private static final String SETUP = "https://localhost";
    private static final String DASHBOARD = ACME + "/dispatch/tech-dashboard/";

    @Before
    public void device() throws Exception {
        Device.prepare();
    }

    /**
     * The origin is written with commit, which stores it synchronously, before the activity is
     * built, so it is already in place when setup runs. A null saved value leaves the preferences
     * as they are. The file name and key must match what the plugin reads.
     */
    private static ActivityController<MainActivity> start(String saved, Intent intent) {
        if (saved != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences("orbitar_tech", Context.MODE_PRIVATE)
                .edit().putString("origin", saved).commit();
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * The host goes into the query unencoded, so a value such as a full http URL reaches the app
     * as written.
     */
    private static Intent link(String host) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("orbitartech://connect?host=" + host));
    }

    /**
     * Only the URL and the main-frame flag vary; the rest are fixed to a plain, user-started GET
     * with no headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void startsOnSetupWithoutCompany() {
        assertEquals(SETUP, Device.loadedUrl(start(null, null)));
    }

    @Test
    public void startsOnSavedCompanyDashboard() {
        ActivityController<MainActivity> app = start(ACME, null);
        assertEquals(DASHBOARD, Device.loadedUrl(app));
        // Navigation is limited to the saved company's host alone.
        assertArrayEquals(new String[] { "acme.techportal.example" }, app.get().getBridge().getConfig().getAllowNavigation());
        // The first activity is destroyed before a second one is built in the same test.
        app.destroy();
        // A tampered value fails re-validation.
        assertEquals(SETUP, Device.loadedUrl(start("http://acme.techportal.example", null)));
    }

    @Test
    public void statusHandsOutTheLaunchLinkOnce() throws Exception {
        ActivityController<MainActivity> app = start(null, link("acme"));
        JSONObject status = Device.call(app, "status", "{}").getJSONObject("data");
        // Nothing is saved yet, so origin is null, while the link's host waits in pending.
        assertTrue(status.isNull("origin"));
        assertEquals("acme", status.getString("pending"));
        assertEquals("techportal.example", status.getString("domain"));
        // A second status call finds pending empty, since the first call consumed it.
        assertTrue(Device.call(app, "status", "{}").getJSONObject("data").isNull("pending"));
    }

    @Test
    public void linkWhileSetupShowsReloadsIt() throws Exception {
        ActivityController<MainActivity> app = start(null, null);
        ShadowWebView web = shadowOf(app.get().getBridge().getWebView());
        // An http host in the link is rejected, so the setup page is not reloaded.
        app.newIntent(link("http://acme.techportal.example"));
        assertEquals(0, web.getReloadInvocations());
        // A valid host reloads the showing setup page exactly once, and its value becomes pending.
        app.newIntent(link("acme"));
        assertEquals(1, web.getReloadInvocations());
        assertEquals("acme", Device.call(app, "status", "{}").getJSONObject("data").getString("pending"));
    }

    @Test
    public void gatewayErrorsShowCantReach() {
        ActivityController<MainActivity> app = start(ACME, null);
        WebView view = app.get().getBridge().getWebView();
        WebViewClient client = app.get().getBridge().getWebViewClient();
        WebResourceError lookup = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // An error on a subresource such as a script leaves the page alone; only a main-frame
        // error replaces it with the Can't reach page.
        client.onReceivedError(view, request(ACME + "/app.js", false), lookup);
        assertNull(shadowOf(view).getLastLoadDataWithBaseURL());
        client.onReceivedError(view, request(DASHBOARD, true), lookup);
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("Can't reach acme.techportal.example"));
        // Each code counts as a gateway error if a new page was loaded, which is seen as a new
        // load-data object. For example, 502 should replace the page, while 404, 500 and 531
        // should leave the previous object in place.
        for (int code : new int[] { 502, 503, 504, 520, 530, 404, 500, 531 }) {
            Object before = shadowOf(view).getLastLoadDataWithBaseURL();
            client.onReceivedHttpError(view, request(DASHBOARD, true), new WebResourceResponse("text/html", "utf-8", code, "Error", null, null));
            boolean gateway = code != 404 && code != 500 && code != 531;
            assertEquals("HTTP " + code, gateway, before != shadowOf(view).getLastLoadDataWithBaseURL());
        }
    }

    @Test
    public void cantReachLinksRetryOrChangeCompany() {
        ActivityController<MainActivity> app = start(ACME, null);
        WebView view = app.get().getBridge().getWebView();
        WebViewClient client = app.get().getBridge().getWebViewClient();
        // The WebView is first sent elsewhere, so retry must load the dashboard itself rather than
        // the last URL.
        view.loadUrl(ACME + "/elsewhere/");
        assertTrue(client.shouldOverrideUrlLoading(view, request("orbitartech://retry", true)));
        assertEquals(DASHBOARD, shadowOf(view).getLastLoadedUrl());

        // change clears the saved origin and returns to setup, the same as the plugin's
        // changeCompany.
        assertTrue(client.shouldOverrideUrlLoading(view, request("orbitartech://change", true)));
        assertNull(OrbitarTechPlugin.savedOrigin(app.get()));
        assertEquals(SETUP, Device.loadedUrl(app));
    }

    @Test
    public void changeCompanyReturnsToSetup() throws Exception {
        ActivityController<MainActivity> app = start(ACME, null);
        assertTrue(Device.call(app, "changeCompany", "{}").getBoolean("success"));
        assertNull(OrbitarTechPlugin.savedOrigin(app.get()));
        assertEquals(SETUP, Device.loadedUrl(app));
    }

    @Test
    public void apkDownloadsGoToTheSystem() {
        ActivityController<MainActivity> app = start(ACME, null);
        ShadowWebView web = shadowOf(app.get().getBridge().getWebView());
        // A PDF is not handed off. An .apk path, even with a query string and a generic MIME type,
        // becomes an ACTION_VIEW intent carrying the URL unchanged.
        web.getDownloadListener().onDownloadStart(ACME + "/files/report.pdf", "", "", "application/pdf", 1);
        assertNull(shadowOf(app.get()).getNextStartedActivity());
        web.getDownloadListener().onDownloadStart(ACME + "/files/app.apk?v=2", "", "", "application/octet-stream", 1);
        Intent view = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(ACME + "/files/app.apk?v=2", view.getDataString());
    }
}
