package com.briradex.tech;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: launches MainActivity as Android's launcher does (Robolectric is the host here), or
 * through the deep link in -Dlink, then posts each call in -Dcalls ("method {options} ; ...") as
 * the page's script does. Prints each URL the WebView loads and each answer. Not named like a
 * test, so only -Dtest=Launch runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        Device.prepare();
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
            ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        System.out.println("loaded " + Device.loadedUrl(app));
        for (String call : System.getProperty("calls", "").split(";")) {
            String[] parts = call.trim().split("\\s+", 2);
            if (parts[0].isEmpty()) {
                continue;
            }
            MainActivity before = app.get();
            System.out.println(parts[0] + " -> " + Device.call(app, parts[0], parts.length > 1 ? parts[1] : "{}"));
            if (app.get() != before) {
                System.out.println("loaded " + Device.loadedUrl(app));
            }
        }
    }
}
