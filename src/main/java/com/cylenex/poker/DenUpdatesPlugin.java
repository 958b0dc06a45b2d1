/*
 * Delivers web-bundle updates for the Capacitor WebView by reading a remote manifest, staging each
 * listed file on disk and switching the bridge to the new directory. It rolls back if the web side
 * does not confirm. prepare() runs at app start to settle the stored base path. check() does the
 * download on a background thread and leaves the version as "pending". ready() promotes it to
 * "goodPath". Both rollback paths record it as "failed" instead. The state is shared through the
 * "den-updates" preferences, and the busy, cancelled and deadline fields govern one running check.
 */
package com.cylenex.poker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "DenUpdates")
public class DenUpdatesPlugin extends Plugin {
    private static final String ORIGIN = "https://poker-updates.example";
    /**
     * Native build number; the remote manifest's "native" must equal it, and a change from the
     * stored value wipes all update state at startup.
     */
    private static final int NATIVE = 54;
    /**
     * Allows only one check thread at a time; cleared in that thread's finally block.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Set by cancel() and reset at the start of each check; alive() reads it together with
     * deadline.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private final Handler main = new Handler(Looper.getMainLooper());
    private long deadline;

    private SharedPreferences prefs() { return getContext().getSharedPreferences("den-updates", Context.MODE_PRIVATE); }
    /**
     * Writes the base path into Capacitor's WebView settings, where an empty string means the
     * packaged assets; commit() writes synchronously, so the value is stored before the caller
     * continues.
     */
    private static void path(Context c, String p) { c.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE).edit().putString("serverBasePath", p).commit(); }

    // Resets to the bundled web assets after a native version change; otherwise an unconfirmed pending bundle is marked failed and the last good one is used.
    public static void prepare(Context c) {
        SharedPreferences p = c.getSharedPreferences("den-updates", Context.MODE_PRIVATE);
        // On first launch the default 0 differs from NATIVE, so state is cleared and the packaged
        // assets are used.
        if (p.getInt("native", 0) != NATIVE) {
            path(c, "");
            p.edit().clear().putInt("native", NATIVE).commit();
            return;
        }
        if (!p.getString("pending", "").isEmpty()) {
            path(c, p.getString("goodPath", ""));
            p.edit().putString("failed", p.getString("pending", "")).remove("pending").commit();
        }
    }

    @PluginMethod
    public void cancel(PluginCall call) { cancelled.set(true); call.resolve(); }

    private String sha256(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder();
        // The & 255 makes each byte unsigned, so the 32 digest bytes give 64 lowercase hex
        // characters, matching the version and sha256 patterns in check().
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02x", x & 255));
        return s.toString();
    }

    private void alive() throws IOException {
        // Throwing IOException lets check() treat a cancel or timeout like a network failure.
        if (cancelled.get() || System.currentTimeMillis() > deadline) throw new IOException("Update deferred");
    }

    private byte[] read(InputStream in, int max) throws IOException {
        try (in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[32768];
            for (int n; (n = in.read(buffer)) != -1;) {
                alive();
                // The limit is tested before writing, so exactly max bytes pass: with max 10,
                // holding 8 and reading 4 gives 12 and throws.
                if (out.size() + n > max) throw new IOException("Size limit");
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private byte[] fetch(String file, int max) throws Exception {
        alive();
        HttpURLConnection c = (HttpURLConnection) new URL(ORIGIN + file).openConnection();
        // With redirects off, any 3xx response fails the HTTP_OK test below.
        c.setConnectTimeout(3500); c.setReadTimeout(5000); c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Cache-Control", "no-cache");
        try {
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Update unavailable");
            return read(c.getInputStream(), max);
        } finally { c.disconnect(); }
    }

    private void progress(int percent, String phase) {
        JSObject data = new JSObject(); data.put("percent", percent); data.put("phase", phase);
        notifyListeners("progress", data);
    }

    private JSONObject current() throws Exception {
        String p = prefs().getString("goodPath", "");
        // Reads the version manifest of the active bundle, or the packaged one when goodPath is
        // empty, capped at 1 MiB.
        InputStream in = p.isEmpty() ? getContext().getAssets().open("public/update-manifest.json") : new FileInputStream(new File(p, "update-manifest.json"));
        return new JSONObject(new String(read(in, 1 << 20), StandardCharsets.UTF_8));
    }

    private byte[] local(String path, String active) throws Exception {
        // 32 << 20 is 32 MiB, the same per-file cap check() enforces.
        return read(active.isEmpty() ? getContext().getAssets().open("public/" + path) : new FileInputStream(new File(active, path)), 32 << 20);
    }

    private static void remove(File f) { if (f.isDirectory()) { File[] children = f.listFiles(); if (children != null) for (File c : children) remove(c); } f.delete(); }

    @PluginMethod
    public void ready(PluginCall call) {
        String pending = prefs().getString("pending", "");
        // Confirmation from the web side: the pending version's directory becomes the good path,
        // so the delayed rollback later finds no pending value and returns.
        if (!pending.isEmpty()) prefs().edit().putString("goodPath", new File(getContext().getFilesDir(), "den-updates/" + pending).getAbsolutePath()).remove("pending").remove("failed").commit();
        call.resolve();
    }

    // Reverts to the last good bundle when the pending one was not confirmed in time.
    private void rollback() {
        String p = prefs().getString("pending", "");
        if (p.isEmpty()) return;
        String good = prefs().getString("goodPath", "");
        path(getContext(), good);
        prefs().edit().putString("failed", p).remove("pending").commit();
        if (good.isEmpty()) bridge.setServerAssetPath("public"); else bridge.setServerBasePath(good);
    }

    @PluginMethod
    public void check(PluginCall call) {
        if (!busy.compareAndSet(false, true)) { call.reject("Update already running"); return; }
        cancelled.set(false); deadline = System.currentTimeMillis() + 45000;
        new Thread(() -> {
            File staging = null;
            try {
                // A pending value means an update is already live but unconfirmed, so no network
                // work is done.
                if (!prefs().getString("pending", "").isEmpty()) { call.resolve(new JSObject().put("status", "activated")); return; }
                progress(0, "Checking for updates");
                JSONObject old = current(), m = new JSONObject(new String(fetch("/updates/manifest.json", 1 << 20), StandardCharsets.UTF_8));
                if (m.getInt("schema") != 1 || m.getInt("native") != NATIVE) { call.resolve(new JSObject().put("status", "native-required")); return; }
                String version = m.getString("version"); if (!version.matches("[a-f0-9]{64}")) throw new IOException("Invalid version");
                // Skipping the failed version keeps a rolled-back bundle from being retried until
                // the server publishes another.
                if (version.equals(old.getString("version")) || version.equals(prefs().getString("failed", ""))) { call.resolve(new JSObject().put("status", "current")); return; }
                JSONArray files = m.getJSONArray("files"); if (files.length() < 5 || files.length() > 2000) throw new IOException("Invalid file list");
                HashSet<String> seen = new HashSet<>(); long total = 0;
                // Accepts only paths under assets/ or legal/ or the two root files. It rejects
                // "..", backslashes, other characters, duplicates and bad hashes, and allows sizes
                // from 0 to 32 MiB.
                for (int i = 0; i < files.length(); i++) { JSONObject f = files.getJSONObject(i); String p = f.getString("path"); if (!(p.startsWith("assets/") || p.startsWith("legal/") || p.equals("index.html") || p.equals("manifest.webmanifest")) || p.contains("..") || p.contains("\\") || !p.matches("[A-Za-z0-9_./-]+") || !seen.add(p) || !f.getString("sha256").matches("[a-f0-9]{64}")) throw new IOException("Invalid path"); int s = f.getInt("size"); if (s < 0 || s > 32 << 20) throw new IOException("Invalid size"); total += s; }
                // The whole bundle is capped at 128 MiB and must contain the three entry files.
                if (total > 128 << 20 || !seen.contains("index.html") || !seen.contains("assets/boot.js") || !seen.contains("assets/app.js")) throw new IOException("Incomplete bundle");
                // Requires room for twice the bundle plus 10 MiB: a 50 MiB bundle needs 110 MiB
                // free.
                File root = new File(getContext().getFilesDir(), "den-updates"); root.mkdirs(); if (root.getUsableSpace() < total * 2 + (10 << 20)) throw new IOException("Not enough space");
                // Clears leftovers from an earlier failed run before staging.
                staging = new File(root, "staging"); remove(staging); staging.mkdirs(); long written = 0; String activePath = prefs().getString("goodPath", "");
                // Reuse the active bundle's copy of a file when it matches, otherwise download it.
                for (int i = 0; i < files.length(); i++) { alive(); JSONObject f = files.getJSONObject(i); String path = f.getString("path"), sha = f.getString("sha256");
                    // A missing local file throws IOException and falls through to a download.
                    byte[] data; try { data = local(path, activePath); if (data.length != f.getInt("size") || !sha256(data).equals(sha)) data = null; } catch (IOException ignored) { data = null; }
                    // Files are fetched by hash. Allowing size + 1 bytes makes an oversized body
                    // either throw in read() or fail the length test below.
                    if (data == null) data = fetch("/updates/files/" + sha, f.getInt("size") + 1);
                    if (data.length != f.getInt("size") || !sha256(data).equals(sha)) throw new IOException("Integrity check failed");
                    // Downloads fill 0–95%: 30 of 60 MiB gives 47. Math.max avoids dividing by
                    // zero when every size is 0.
                    File out = new File(staging, path); out.getParentFile().mkdirs(); try (FileOutputStream fos = new FileOutputStream(out)) { fos.write(data); } written += data.length; progress((int)(95 * written / Math.max(1, total)), "Preparing your Den"); }
                // Storing the manifest lets current() report this version on the next check.
                try (FileOutputStream fos = new FileOutputStream(new File(staging, "update-manifest.json"))) { fos.write(m.toString().getBytes(StandardCharsets.UTF_8)); }
                alive(); File target = new File(root, version); remove(target); if (!staging.renameTo(target)) throw new IOException("Unable to activate");
                File[] children = root.listFiles();
                // Deletes every other version directory except the active bundle; staging has
                // already been renamed away.
                if (children != null) for (File child : children) if (!child.equals(target) && !child.getAbsolutePath().equals(activePath)) remove(child);
                // pending is committed before the path switch, so a restart before ready() lets
                // prepare() roll back.
                prefs().edit().putString("pending", version).commit(); path(getContext(), target.getAbsolutePath()); progress(98, "Opening your updated Den");
                // Bridge calls run on the main thread; after 20 seconds rollback() reverts unless
                // ready() has cleared pending.
                main.post(() -> { bridge.setServerBasePath(target.getAbsolutePath()); main.postDelayed(this::rollback, 20000); });
                call.resolve(new JSObject().put("status", "reloading"));
            } catch (Exception err) { if (staging != null) remove(staging); call.resolve(new JSObject().put("status", "offline")); }
            finally { busy.set(false); }
        }, "den-web-update").start();
    }
}
