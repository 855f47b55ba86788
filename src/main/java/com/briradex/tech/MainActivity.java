package com.briradex.tech;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.CapConfig;

/**
 * The technician app runs as a Capacitor web container pointed at the tech
 * dashboard on the company's own server. The company address is chosen once
 * at first launch (the OrbitarTech plugin and its setup screen) and stored
 * on-device.
 */
public class MainActivity extends BridgeActivity {
    /** orbitartech://connect?host=<address> — opens the app and prefills setup. */
    private static final String SCHEME = "orbitartech";

    /**
     * True only while super.onCreate runs. onNewIntent ignores intents in that window, because
     * onCreate reads the launching intent itself.
     */
    private boolean starting;
    /**
     * Null when no company is saved. onNewIntent takes null to mean the setup screen is showing.
     */
    private String startUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, which builds the bridge and its plugin list.
        registerPlugin(OrbitarTechPlugin.class);
        // A deep link that started the app stays pending until the setup
        // screen reads it.
        notePendingAddress(getIntent());
        // Null when nothing is saved or the stored value fails re-validation. The default config
        // is then kept, which shows setup.
        String origin = OrbitarTechPlugin.savedOrigin(this);
        if (origin != null) {
            startUrl = origin + OrbitarTechPlugin.START_PATH;
            // Navigation is allowed only to the saved origin's host, derived from
            // the saved origin so it always matches the server the app talks to.
            config = new CapConfig.Builder(this)
                .setServerUrl(startUrl)
                .setAllowNavigation(new String[] { Uri.parse(origin).getHost() })
                // No mixed content: plain-HTTP requests from the page are blocked.
                .setAllowMixedContent(false)
                // The legacy bridge client loads the remote server URL directly.
                .setUseLegacyBridge(true)
                .create();
        }
        starting = true;
        // config must be assigned before this call, because the bridge is built from it here.
        super.onCreate(savedInstanceState);
        starting = false;
        if (origin != null) {
            // The bridge exists only after super.onCreate, so the client is swapped in here.
            // Without a saved origin the default client stays, because the retry link needs a
            // non-null startUrl.
            getBridge().setWebViewClient(new CompanyWebViewClient(getBridge(), origin));
        }

        // A .apk link has no download handler inside a WebView, so hand it to
        // the system to open.
        getBridge().getWebView().setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            if (url == null) {
                return;
            }
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            // Only the URL path is tested, so "/app.apk?v=2" matches. Every other download is
            // ignored.
            if (path != null && path.toLowerCase().endsWith(".apk")) {
                Intent view = new Intent(Intent.ACTION_VIEW, uri);
                view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(view);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A deep link that arrived while running must still be read. Reload
        // only if an address was carried and no company is set yet (still on
        // setup).
        if (!starting && notePendingAddress(intent) && startUrl == null && getBridge() != null) {
            getBridge().getWebView().reload();
        }
    }

    /**
     * Reads an orbitartech://connect?host= link and holds its address for the
     * setup screen. Returns true only when it carried one.
     */
    private boolean notePendingAddress(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null || !SCHEME.equals(data.getScheme())) {
            return false;
        }
        if (!"connect".equals(data.getHost())) {
            return false;
        }
        String host = data.getQueryParameter("host");
        // The link is validated as a production address, so plain http is refused, but the raw
        // text is stored. For example, host=acme is kept as "acme".
        if (TextUtils.isEmpty(host) || OrbitarTechPlugin.normalize(host, false) == null) {
            return false;
        }
        // A later link overwrites an earlier one that status() has not read yet.
        OrbitarTechPlugin.pendingAddress = host;
        return true;
    }

    /** A 502/503/504 (or 520–530) from the server means it is unreachable for now. */
    private static boolean isGatewayError(int code) {
        // Both ends are inclusive: 520 and 530 count, while 500 and 531 do not.
        return code == 502 || code == 503 || code == 504 || (code >= 520 && code <= 530);
    }

    private class CompanyWebViewClient extends BridgeWebViewClient {
        private final String origin;

        CompanyWebViewClient(Bridge bridge, String origin) {
            super(bridge);
            this.origin = origin;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            if (SCHEME.equals(url.getScheme())) {
                // The error page links to an orbitartech:// of our own: retry the
                // company, or change company (clear it and return to setup).
                if ("retry".equals(url.getHost())) {
                    // startUrl is never null here, because this client is installed only when an
                    // origin is saved.
                    view.loadUrl(startUrl);
                } else if ("change".equals(url.getHost())) {
                    OrbitarTechPlugin.forget(MainActivity.this);
                    // forget() has cleared the pref, so the recreated Activity finds no origin and
                    // boots into setup.
                    recreate();
                }
                return true;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        /**
         * Network-level failures (timeout, DNS, refused) of the main page show
         * the "can't reach" page instead of a blank screen.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (request.isForMainFrame()) {
                showCantReach(view);
            }
        }

        /**
         * onReceivedError does not fire for an HTTP error, so a gateway error of
         * the main page shows the same page with a working retry.
         */
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            // Other HTTP errors, such as 404 or 500, leave the server's own page on screen.
            if (request.isForMainFrame() && isGatewayError(errorResponse.getStatusCode())) {
                showCantReach(view);
            }
        }

        /** The can't-reach page, offering a retry and a change of company. */
        private void showCantReach(WebView view) {
            String host = origin.substring(origin.indexOf("://") + 3);
            view.loadDataWithBaseURL(null,
                "<!doctype html><html><head><meta charset='utf-8'>"
                    + "<meta name='viewport' content='width=device-width, initial-scale=1'>"
                    + "<style>body{font-family:sans-serif;background:#F4F4F2;color:#111110;margin:0;padding:48px 24px;text-align:center}"
                    + "h1{font-size:20px;margin:0 0 8px}p{color:#55554f;margin:0 0 24px;line-height:1.5}"
                    + "a{display:block;padding:14px;border-radius:12px;font-weight:700;text-decoration:none;margin:0 auto 12px;max-width:320px}"
                    + ".go{background:#FF6A1A;color:#111110}.alt{border:1px solid #c9c9c4;color:#111110}</style></head>"
                    + "<body><h1>Can't reach " + TextUtils.htmlEncode(host) + "</h1>"
                    + "<p>Check your mobile data or Wi-Fi, then try again.</p>"
                    + "<a class='go' href='orbitartech://retry'>Try again</a>"
                    + "<a class='alt' href='orbitartech://change'>Change company</a>"
                    + "</body></html>",
                "text/html", "utf-8", null);
        }

    }
}
