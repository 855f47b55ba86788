/*
 * Tests the plugin's check and connect calls against the company server, and its static normalize
 * rules. Each test builds a fresh MainActivity with no intent or saved origin, then posts calls
 * through Device.call. A call's answer holds either data or an error object whose code the tests
 * compare.
 */
package com.briradex.tech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OrbitarTechPluginTest {
    private static final String ACME = "https://acme.techportal.example";
    private ActivityController<MainActivity> app;

    @Before
    public void launch() throws Exception {
        Device.prepare();
        app = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * This reads error.code from the answer. If the call succeeds instead, getJSONObject throws
     * and the test fails.
     */
    private String rejection(String method, String options) throws Exception {
        return Device.call(app, method, options).getJSONObject("error").getString("code");
    }

    @Test
    public void checkAsksTheCompanyServer() throws Exception {
        // A bare name gains the company domain and https, so "acme" becomes the ACME origin. The
        // answer adds origin and host to the fields from the server's hello.
        JSONObject acme = Device.call(app, "check", "{\"address\":\"acme\"}").getJSONObject("data");
        assertEquals(ACME, acme.getString("origin"));
        assertEquals("acme.techportal.example", acme.getString("host"));
        assertEquals("Acme Heating & Cooling", acme.getString("name"));
        assertEquals("Acme", acme.getString("short_name"));
        assertEquals(ACME + "/static/logo.png", acme.getString("logo"));
        assertTrue(acme.getBoolean("tech_app"));

        // A full host name is accepted as well as a bare name.
        JSONObject office = Device.call(app, "check", "{\"address\":\"officeonly.techportal.example\"}").getJSONObject("data");
        assertFalse(office.getBoolean("tech_app"));
        // Its logo lies on another origin.
        assertEquals("", office.getString("logo"));
    }

    @Test
    public void checkRejections() throws Exception {
        // BAD_ADDRESS is returned for input that does not normalize, such as an empty address or
        // an http scheme.
        assertEquals("BAD_ADDRESS", rejection("check", "{\"address\":\"\"}"));
        assertEquals("BAD_ADDRESS", rejection("check", "{\"address\":\"http://acme.techportal.example\"}"));
        // nobody resolves but has no hello; blog answers, but not as an Orbitar system.
        assertEquals("NOT_ORBITAR", rejection("check", "{\"address\":\"nobody\"}"));
        assertEquals("NOT_ORBITAR", rejection("check", "{\"address\":\"blog\"}"));
        // UNREACHABLE is returned when the host cannot be reached at all, unlike NOT_ORBITAR,
        // where a server answers but gives no hello.
        assertEquals("UNREACHABLE", rejection("check", "{\"address\":\"nowhere\"}"));
    }

    @Test
    public void connectSavesOnlyTheCheckedTechOrigin() throws Exception {
        // connect needs a prior check of the same origin. A checked company whose tech_app is
        // false still counts as unchecked.
        assertEquals("NOT_CHECKED", rejection("connect", "{\"origin\":\"" + ACME + "\"}"));
        Device.call(app, "check", "{\"address\":\"officeonly\"}");
        assertEquals("NOT_CHECKED", rejection("connect", "{\"origin\":\"https://officeonly.techportal.example\"}"));

        Device.call(app, "check", "{\"address\":\"acme\"}");
        // Once the origin is checked, connect saves it and loads its tech dashboard.
        assertTrue(Device.call(app, "connect", "{\"origin\":\"" + ACME + "\"}").getBoolean("success"));
        assertEquals(ACME + "/dispatch/tech-dashboard/", Device.loadedUrl(app));

        Device.call(app, "check", "{\"address\":\"acme\"}");
        // After an origin is saved, connect refuses even a freshly checked origin.
        assertEquals("ALREADY_SET", rejection("connect", "{\"origin\":\"" + ACME + "\"}"));
    }

    @Test
    public void normalizeRules() {
        // Input is trimmed and lowercased, then gains the domain, so " ACME " becomes the ACME
        // origin. A path, query and fragment are dropped, and a trailing dot is removed. Without
        // the flag, http and any port are refused. A leading hyphen, an underscore, another
        // scheme, or a name of 254 characters yields null.
        assertEquals(ACME, OrbitarTechPlugin.normalize(" ACME ", false));
        assertEquals("https://tech.acme.com", OrbitarTechPlugin.normalize("https://tech.acme.com/a/b?c#d", false));
        assertEquals(ACME, OrbitarTechPlugin.normalize("acme.", false));
        assertNull(OrbitarTechPlugin.normalize("http://tech.acme.com", false));
        assertEquals("http://devbox:8000", OrbitarTechPlugin.normalize("http://devbox:8000", true));
        assertNull(OrbitarTechPlugin.normalize("acme:8443", false));
        assertNull(OrbitarTechPlugin.normalize("-acme.com", false));
        assertNull(OrbitarTechPlugin.normalize("ac_me", false));
        assertNull(OrbitarTechPlugin.normalize("ftp://acme.com", false));
        assertNull(OrbitarTechPlugin.normalize("a".repeat(254), false));
    }
}
