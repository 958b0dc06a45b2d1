/*
 * Every call a test makes ends in the shared sent list: call() posts a request under a fresh
 * callbackId, Capacitor answers by evaluating a fromNative script, and the Scripts shadow parses
 * that script's argument into sent. answer() polls sent for the first message with that callbackId
 * not yet taken, settling the plugin thread and main looper between looks, so each answer or
 * listener event is handed out once and in order. start() must run first, since it builds the
 * activity and sets the controller tests use.
 */
package com.cylenex.poker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the web page, which no JavaScript engine runs here: posts plugin calls to Capacitor's
 * androidBridge as native-bridge.js does and reads the answers and events Capacitor sends back.
 * Run by itself it is the start example: mvn test -Dtest=WebPage -Dden.calls=calls.jsonl
 * [-Dden.url=com.cylenex.poker://...], with one call a line: {"pluginId":…,"methodName":…,"options":{…}}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { WebPage.Scripts.class, WebPage.NoServiceWorkers.class })
public class WebPage {
    /** Every window.Capacitor.fromNative(…) message, in the order sent. */
    static final List<JSONObject> sent = new CopyOnWriteArrayList<>();
    // Messages already handed out, kept by identity so equal events for one listener are still
    // taken one at a time.
    private static final Set<JSONObject> taken = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
    // sent is never cleared between tests, so ids keep counting across the JVM and an old answer
    // can never match a new call.
    private static int calls;

    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        @Override @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Keeps the shadow's own recording, which tests read through
            // getLastEvaluatedJavascript and its callback.
            super.evaluateJavascript(script, callback);
            String prefix = "window.Capacitor.fromNative(";
            if (script.startsWith(prefix)) {
                // Takes the text between the prefix and the last character, so the script must end
                // with the call's closing parenthesis; unparsable JSON fails the test.
                try { sent.add(new JSONObject(script.substring(prefix.length(), script.length() - 1))); } catch (Exception e) { throw new AssertionError(e); }
            }
        }
    }

    /** The host has no WebView provider, so service workers get an empty controller. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    // The activity started last; tests pause, resume and deliver new intents through it.
    static ActivityController<MainActivity> controller;

    static MainActivity start(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the bridge and plugins exist on return.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    static MainActivity start() { return start(new Intent(Intent.ACTION_MAIN)); }

    /** Posts a call as the page does and returns its callbackId. */
    static String call(MainActivity activity, String pluginId, String methodName, String options) {
        String id = String.valueOf(++calls);
        MessageHandler bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        // Built by concatenation, so pluginId and methodName must need no escaping and options
        // must already be JSON text.
        bridge.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + pluginId + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
        return id;
    }

    /** Lets the plugin thread and the main looper run their queued work. */
    static void settle(MainActivity activity) throws InterruptedException {
        CountDownLatch drained = new CountDownLatch(1);
        // The latch opens only once the bridge's thread reaches this task, after its earlier
        // queued work; idling the main looper then runs what that work posted there.
        activity.getBridge().execute(drained::countDown);
        drained.await();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next message not yet taken for the call with this callbackId. */
    static JSONObject answer(MainActivity activity, String id) throws Exception {
        // Plugin work on other threads, such as downloads, may finish late, hence up to 30 seconds
        // of polling.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            settle(activity);
            for (JSONObject message : sent) if (message.getString("callbackId").equals(id) && taken.add(message)) return message;
        }
        throw new AssertionError("No answer to call " + id);
    }

    /** The message of a rejected call's answer. */
    static String error(JSONObject answer) throws Exception { return answer.getJSONObject("error").getString("message"); }

    @Test
    public void run() throws Exception {
        String url = System.getProperty("den.url");
        MainActivity activity = start(url == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        for (String line : Files.readAllLines(Path.of(System.getProperty("den.calls")))) {
            if (line.isBlank()) continue;
            JSONObject call = new JSONObject(line);
            int from = sent.size();
            // Missing or non-object options are sent as {}.
            String id = call(activity, call.getString("pluginId"), call.getString("methodName"), call.optJSONObject("options") == null ? "{}" : call.getJSONObject("options").toString());
            System.out.println("> " + line);
            // A listener gets events rather than one answer, so its call is only settled.
            if (call.getString("methodName").equals("addListener")) settle(activity); else answer(activity, id);
            for (JSONObject message : sent.subList(from, sent.size())) System.out.println("< " + message);
        }
    }
}
