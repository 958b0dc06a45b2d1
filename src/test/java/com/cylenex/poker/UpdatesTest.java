/*
 * Exercises the DenUpdates plugin against a local UpdateServer serving a temporary web bundle,
 * then inspects what the app leaves in files and preferences. A check downloads the published
 * files into a version folder under den-updates, points Capacitor's serverBasePath at it and
 * answers reloading. Ready confirms it as goodPath; without ready, delayed main-looper work rolls
 * it back. Republishing changes what the server offers without a restart.
 */
package com.cylenex.poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { WebPage.Scripts.class, WebPage.NoServiceWorkers.class })
public class UpdatesTest {
    private Path bundle;
    private UpdateServer server;

    @Before
    public void publish() throws Exception {
        bundle = Files.createTempDirectory("bundle");
        // Each file holds different text, which matters since the server finds files by SHA-256
        // and equal contents would share one entry.
        for (String name : new String[] { "index.html", "manifest.webmanifest", "assets/boot.js", "assets/app.js", "legal/terms.html" }) write(name, "v1 " + name);
        // Native version 54 matches the one the app stores in den-updates; the bad-bundle test
        // shows 55 being refused.
        server = new UpdateServer(bundle, 54);
    }

    // The server binds one fixed port, so each test's server must stop before the next starts.
    @After
    public void stop() { server.stop(); }

    private void write(String name, String text) throws Exception {
        Files.createDirectories(bundle.resolve(name).getParent());
        Files.writeString(bundle.resolve(name), text);
    }

    private static SharedPreferences prefs(String name) { return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0); }

    // Capacitor's stored serverBasePath, which the plugin empties when it falls back to the
    // bundled app.
    private static String basePath() { return prefs("CapWebViewSettings").getString("serverBasePath", null); }

    private static String check(MainActivity activity) throws Exception {
        return WebPage.answer(activity, WebPage.call(activity, "DenUpdates", "check", "{}")).getJSONObject("data").getString("status");
    }

    private static File updates() { return new File(RuntimeEnvironment.getApplication().getFilesDir(), "den-updates"); }

    private List<String> downloads() {
        List<String> files = new ArrayList<>();
        for (String path : server.requests) if (path.startsWith("/updates/files/")) files.add(path);
        return files;
    }

    @Test
    public void checkActivatesANewBundleAndReadyConfirmsIt() throws Exception {
        MainActivity activity = WebPage.start();
        String progress = WebPage.call(activity, "DenUpdates", "addListener", "{\"eventName\":\"progress\"}");
        assertEquals("reloading", check(activity));
        String version = prefs("den-updates").getString("pending", "");
        File active = new File(updates(), version);
        assertEquals("v1 assets/app.js", Files.readString(active.toPath().resolve("assets/app.js")));
        assertEquals(5, downloads().size());
        assertEquals(active.getAbsolutePath(), basePath());
        assertEquals(active.getAbsolutePath(), activity.getBridge().getServerBasePath());
        JSONObject first = WebPage.answer(activity, progress).getJSONObject("data");
        assertEquals(0, first.getInt("percent"));
        assertEquals("Checking for updates", first.getString("phase"));
        JSONObject last = first;
        // Six more events after the first, ending at the reload phase.
        for (int i = 0; i < 6; i++) last = WebPage.answer(activity, progress).getJSONObject("data");
        assertEquals(98, last.getInt("percent"));
        assertEquals("Opening your updated Den", last.getString("phase"));

        assertTrue(WebPage.answer(activity, WebPage.call(activity, "DenUpdates", "ready", "{}")).getBoolean("success"));
        // Advances the main looper 21 seconds; after ready this confirms the bundle as goodPath,
        // whereas without ready the same wait rolls it back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(active.getAbsolutePath(), prefs("den-updates").getString("goodPath", ""));
        assertEquals(active.getAbsolutePath(), activity.getBridge().getServerBasePath());
        assertEquals("current", check(activity));
    }

    @Test
    public void cancelStopsARunningCheck() throws Exception {
        MainActivity activity = WebPage.start();
        String check = WebPage.call(activity, "DenUpdates", "check", "{}");
        // Posted before the check can finish, so the check answers offline and serverBasePath
        // stays empty.
        WebPage.call(activity, "DenUpdates", "cancel", "{}");
        assertEquals("offline", WebPage.answer(activity, check).getJSONObject("data").getString("status"));
        assertEquals("", basePath());
    }

    @Test
    public void aSecondCheckWhileOneRunsIsRejected() throws Exception {
        MainActivity activity = WebPage.start();
        String first = WebPage.call(activity, "DenUpdates", "check", "{}");
        // Rejected while the first still runs; the first then goes on to activate normally.
        JSONObject second = WebPage.answer(activity, WebPage.call(activity, "DenUpdates", "check", "{}"));
        assertEquals("Update already running", WebPage.error(second));
        assertEquals("reloading", WebPage.answer(activity, first).getJSONObject("data").getString("status"));
        // Activated but not yet confirmed by ready, the same version answers activated rather than
        // reloading again.
        assertEquals("activated", check(activity));
    }

    @Test
    public void withoutReadyTheBundleIsRolledBackAndNotOfferedAgain() throws Exception {
        MainActivity activity = WebPage.start();
        assertEquals("reloading", check(activity));
        String version = prefs("den-updates").getString("pending", "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals("", basePath());
        // The rolled-back version is recorded as failed and the bundled public folder is served
        // again.
        assertEquals(version, prefs("den-updates").getString("failed", ""));
        assertTrue(activity.getBridge().getServerBasePath().endsWith("public"));
        // A failed version is not activated again, though the server still offers it.
        assertEquals("current", check(activity));
    }

    @Test
    public void aNewVersionReusesUnchangedFilesAndTheNextStartFallsBackUnlessReady() throws Exception {
        MainActivity activity = WebPage.start();
        assertEquals("reloading", check(activity));
        String good = new File(updates(), prefs("den-updates").getString("pending", "")).getAbsolutePath();
        // Confirms v1 so it becomes the path to fall back to.
        WebPage.answer(activity, WebPage.call(activity, "DenUpdates", "ready", "{}"));
        write("assets/app.js", "v2 assets/app.js");
        server.publish(bundle, 54);
        server.requests.clear();
        assertEquals("reloading", check(activity));
        // Only the changed app.js is fetched; unchanged files reach the new folder without a
        // download.
        assertEquals(1, downloads().size());
        String unconfirmed = prefs("den-updates").getString("pending", "");
        Path v2 = updates().toPath().resolve(unconfirmed);
        assertEquals("v1 assets/boot.js", Files.readString(v2.resolve("assets/boot.js")));
        assertEquals("v2 assets/app.js", Files.readString(v2.resolve("assets/app.js")));
        // Only the new bundle and the one served now are kept.
        assertEquals(2, updates().list().length);

        // A fresh start with v2 unconfirmed serves the good v1 path, marks v2 failed and drops
        // pending.
        assertEquals(good, WebPage.start().getBridge().getServerBasePath());
        assertEquals(unconfirmed, prefs("den-updates").getString("failed", ""));
        assertFalse(prefs("den-updates").contains("pending"));
        // A native version change resets to the bundled web app.
        prefs("den-updates").edit().putInt("native", 53).commit();
        assertTrue(WebPage.start().getBridge().getServerBasePath().endsWith("public"));
        assertEquals("", basePath());
        assertEquals(54, prefs("den-updates").getInt("native", 0));
        // After the native reset only the native key is left in den-updates.
        assertEquals(1, prefs("den-updates").getAll().size());
    }

    @Test
    public void aBadBundleOrAnotherNativeVersionActivatesNothing() throws Exception {
        MainActivity activity = WebPage.start();
        // Editing a file without republishing leaves the manifest's size and SHA-256 stale, since
        // the server reads files only when asked, so the check fails and no staging folder is
        // left.
        write("assets/app.js", "tampered");
        assertEquals("offline", check(activity));
        assertFalse(new File(updates(), "staging").exists());

        // A manifest listing this extra file is refused, and so is one missing legal/terms.html.
        write("notes.txt", "not a bundle path");
        server.publish(bundle, 54);
        assertEquals("offline", check(activity));
        Files.delete(bundle.resolve("notes.txt"));
        Files.delete(bundle.resolve("legal/terms.html"));
        server.publish(bundle, 54);
        assertEquals("offline", check(activity));

        // A bundle built for another native version asks for a native update and activates
        // nothing.
        server.publish(bundle, 55);
        assertEquals("native-required", check(activity));
        assertEquals("", basePath());
    }
}
