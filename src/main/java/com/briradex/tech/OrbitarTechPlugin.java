package com.briradex.tech;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The setup surface of the app: checks, saves and forgets the company
 * address the app opens.
 */
@CapacitorPlugin(name = "OrbitarTech")
public class OrbitarTechPlugin extends Plugin {
    /**
     * Appended directly to an origin, which never ends in a slash, so it must start with one.
     */
    static final String START_PATH = "/dispatch/tech-dashboard/";
    static final String ORBITAR_DOMAIN = "techportal.example";

    private static final String HELLO_PATH = "/api/app/hello/";
    /**
     * Applies separately to connecting and to reading, so a slow server can take about 20 s to
     * fail.
     */
    private static final int TIMEOUT_MS = 10000;
    /** Largest hello reply that is read, in bytes. */
    private static final int MAX_BODY = 16384;

    private static final String PREFS = "orbitar_tech";
    private static final String KEY_ORIGIN = "origin";

    /** A deep link that started the app, handed to the setup screen. */
    static volatile String pendingAddress;

    /** DNS label: a–z, 0–9 and hyphen, never a leading/trailing hyphen. */
    private static final String LABEL = "[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?";
    /** A real company has a dotted host. */
    private static final Pattern HOST = Pattern.compile("^" + LABEL + "(?:\\." + LABEL + ")+$");
    /** Local development only: bare/.local name, optional port in the host. */
    private static final Pattern DEBUG_HOST = Pattern.compile("^" + LABEL + "(?:\\." + LABEL + ")*(?::[0-9]{2,5})?$");

    /** An address that just passed check(); only this can be connected. */
    private volatile String checkedOrigin;

    /**
     * The saved, validated company origin, or null when none is set. Re-checked
     * via normalize() so a tampered pref falls back to setup.
     */
    static String savedOrigin(Context context) {
        String stored = prefs(context).getString(KEY_ORIGIN, null);
        // The stored value must equal its own normalization. Anything hand-edited, plain http or
        // otherwise off-form reads as null.
        if (stored != null && stored.equals(normalize(stored, false))) {
            return stored;
        }
        return null;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Vets and normalizes an entered address to an origin or null. A bare
     * company prefix gets the default domain appended; a full hostname is
     * checked as it is (≤253 characters). Plain http:// is accepted only when
     * debugBuild is set, and then also allows a bare name and a port.
     */
    static String normalize(String raw, boolean debugBuild) {
        if (raw == null) {
            return null;
        }
        // Locale.ROOT keeps lowercasing independent of the device language.
        String value = raw.trim().toLowerCase(Locale.ROOT);
        String scheme = "https";
        // Any other scheme is left in place, and its ':' then fails the host pattern.
        if (value.startsWith("https://")) {
            value = value.substring(8);
        } else if (value.startsWith("http://")) {
            if (!debugBuild) {
                return null;
            }
            value = value.substring(7);
            scheme = "http";
        }

        // Only the host is kept: drop any path, query or fragment.
        for (char stop : new char[] { '/', '?', '#' }) {
            // Each cut keeps the text before the first stop, so "acme.example/a?b#c" becomes
            // "acme.example".
            int at = value.indexOf(stop);
            if (at >= 0) {
                value = value.substring(0, at);
            }
        }
        // Trailing dots are dropped, so "acme." is treated as the bare prefix "acme".
        while (value.endsWith(".")) {
            value = value.substring(0, value.length() - 1);
        }
        // 253 is the longest DNS name. The check applies before the default domain is appended.
        if (value.isEmpty() || value.length() > 253) {
            return null;
        }

        // Only a debug http address skips the default domain and is matched against DEBUG_HOST.
        boolean localTail = debugBuild && "http".equals(scheme);
        // A bare prefix gets the default domain unless it is a local debug host.
        String host = value.contains(".") || localTail
            ? value
            : value + "." + ORBITAR_DOMAIN;

        if (!(localTail ? DEBUG_HOST : HOST).matcher(host).matches()) {
            return null;
        }
        return scheme + "://" + host;
    }

    /**
     * What the setup screen asks on load: whether a company is already set and
     * the orbitartech:// address that launched the app, if any.
     */
    @PluginMethod
    public void status(PluginCall call) {
        JSObject result = new JSObject();
        // Missing values are sent as JSON null.
        String origin = savedOrigin(getContext());
        result.put("origin", origin == null ? JSONObject.NULL : origin);
        // The pending address is handed out once; a second status() returns null for it.
        String pending = pendingAddress;
        pendingAddress = null;
        result.put("pending", pending == null ? JSONObject.NULL : pending);
        // Lets the setup screen show the suffix that a bare prefix receives.
        result.put("domain", ORBITAR_DOMAIN);
        call.resolve(result);
    }

    /**
     * Verifies that an entered address answers as an Orbitar server. When it
     * reports tech_app, the returned origin may be saved with connect().
     */
    @PluginMethod
    public void check(PluginCall call) {
        // Cleared first, so any failed or non-tech check revokes an earlier success.
        checkedOrigin = null;
        String origin = normalize(call.getString("address"), false);
        if (origin == null) {
            call.reject("That does not look like an address. Type your company's name, for example: acme", "BAD_ADDRESS");
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(origin + HELLO_PATH).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Redirects are not followed, so the checked origin is always the
            // address that was typed, never a redirect target.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            // A 3xx lands here too, since redirects are not followed.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                call.reject("We found that address, but it is not an Orbitar system this app can open. Check the spelling or ask your office.", "NOT_ORBITAR");
                return;
            }
            JSONObject info;
            // readLimited throws IOException past MAX_BODY. That reaches the generic catch and
            // reports UNREACHABLE.
            try (InputStream stream = connection.getInputStream()) {
                info = new JSONObject(readLimited(stream));
            }
            if (!info.optBoolean("orbitar", false)) {
                call.reject("We found that address, but it is not an Orbitar system this app can open. Check the spelling or ask your office.", "NOT_ORBITAR");
                return;
            }

            boolean techApp = info.optBoolean("tech_app", false);
            String logo = info.optString("logo", "");
            JSObject result = new JSObject();
            result.put("origin", origin);
            result.put("host", origin.substring(origin.indexOf("://") + 3));
            result.put("name", clip(info.optString("name", ""), 80));
            result.put("short_name", clip(info.optString("short_name", ""), 40));
            // Only a same-origin logo URL is passed back; anything else becomes empty.
            result.put("logo", logo.startsWith(origin + "/") ? logo : "");
            result.put("tech_app", techApp);
            if (techApp) {
                // Only a reply with tech_app true makes the origin connectable.
                checkedOrigin = origin;
            }
            call.resolve(result);
        } catch (JSONException notAnOffice) {
            call.reject("We found that address, but it is not an Orbitar system this app can open. Check the spelling or ask your office.", "NOT_ORBITAR");
        } catch (Exception unreachable) {
            call.reject("We could not reach that address. Check the spelling and your internet, then try again.", "UNREACHABLE");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Saves the most recently verified origin and reopens the app at the
     * company. Only an origin that just passed check() can be connected, so
     * the saved value is always normalized and verified.
     */
    @PluginMethod
    public void connect(PluginCall call) {
        // Normalized again so the comparison with checkedOrigin uses the same form.
        String origin = normalize(call.getString("origin"), false);
        if (origin == null || !origin.equals(checkedOrigin)) {
            call.reject("Check the address first.", "NOT_CHECKED");
            return;
        }
        // connect never overwrites a saved company; changeCompany must clear it first.
        if (savedOrigin(getContext()) != null) {
            call.reject("This app is already set to a company. Use Change company first.", "ALREADY_SET");
            return;
        }
        // commit() writes before returning, so the value is stored before the Activity is
        // recreated.
        prefs(getContext()).edit().putString(KEY_ORIGIN, origin).commit();
        call.resolve();
        restart();
    }

    /** Forgets the company and returns to setup. */
    @PluginMethod
    public void changeCompany(PluginCall call) {
        forget(getContext());
        call.resolve();
        restart();
    }

    /** Forgets the saved company so the next launch shows setup. */
    static void forget(Context context) {
        prefs(context).edit().remove(KEY_ORIGIN).commit();
    }

    /** Recreates the Activity so it boots from the new origin (or setup). */
    private void restart() {
        Activity activity = getActivity();
        if (activity != null) {
            // recreate() must run on the UI thread, and a plugin method may be called on another
            // thread.
            activity.runOnUiThread(activity::recreate);
        }
    }

    private static String clip(String value, int max) {
        String text = value == null ? "" : value.trim();
        // Trimmed before clipping. The length counts UTF-16 chars.
        return text.length() > max ? text.substring(0, max) : text;
    }

    private static String readLimited(InputStream stream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[2048];
        int read;
        // read() returns -1 at end of stream, which ends the loop.
        while ((read = stream.read(chunk)) > 0) {
            buffer.write(chunk, 0, read);
            // Checked after each write, so a reply of exactly 16384 bytes passes and 16385 throws.
            if (buffer.size() > MAX_BODY) {
                throw new IOException("too large");
            }
        }
        // Decoded only once the whole body is read, so a multi-byte character split across chunks
        // stays intact.
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
