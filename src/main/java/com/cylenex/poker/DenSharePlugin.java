/*
 * Capacitor plugin that gives JavaScript access to several Android features: microphone permission
 * state and requests, the launch link, the installed version, opening download links and a
 * plain-text share sheet. Later VIEW intents that carry a link are forwarded as appUrlOpen events.
 * Activity launches are posted to the UI thread, and each failure is turned into a rejection with
 * a user-facing message.
 */
package com.cylenex.poker;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(name = "DenShare", permissions = { @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO }) })
public class DenSharePlugin extends Plugin {
    @PluginMethod
    public void microphoneStatus(PluginCall call) {
        JSObject ret = new JSObject();
        // Lowercases the state text and swaps underscores for hyphens, so GRANTED becomes
        // "granted".
        ret.put("state", getPermissionState("microphone").toString().toLowerCase().replace('_', '-'));
        call.resolve(ret);
    }

    @PluginMethod
    public void requestMicrophone(PluginCall call) {
        // If access is already granted, the call resolves at once without a system dialog.
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            microphoneStatus(call);
            return;
        }
        // The last argument must match the name of the @PermissionCallback method, because
        // Capacitor finds the callback by that name; renaming microphoneResult would break this
        // link.
        requestPermissionForAlias("microphone", call, "microphoneResult");
    }

    @PermissionCallback
    private void microphoneResult(PluginCall call) {
        // Resolves with the new state instead of rejecting, so a denial also reaches JavaScript as
        // a normal result.
        microphoneStatus(call);
    }

    @PluginMethod
    public void getLaunchUrl(PluginCall call) {
        JSObject ret = new JSObject();
        Uri uri = bridge.getIntentUri();
        // With no launching link, the call resolves with no "url" key at all.
        if (uri != null) ret.put("url", uri.toString());
        call.resolve(ret);
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        // The base handling runs first; only VIEW intents that carry data are sent on, and the
        // true flag keeps the event if no listener is registered yet.
        super.handleOnNewIntent(intent);
        Uri data = intent.getData();
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null) {
            JSObject payload = new JSObject();
            payload.put("url", data.toString());
            notifyListeners("appUrlOpen", payload, true);
        }
    }

    @PluginMethod
    public void getVersion(PluginCall call) {
        try {
            PackageInfo info = getActivity()
                .getPackageManager()
                .getPackageInfo(getActivity().getPackageName(), 0);
            JSObject payload = new JSObject();
            payload.put("version", info.versionName);
            payload.put("versionCode", info.versionCode);
            call.resolve(payload);
        } catch (Exception e) {
            // Any failure in the lookup becomes a single rejection message.
            call.reject("Could not read app version.");
        }
    }

    @PluginMethod
    public void openDownload(PluginCall call) {
        // The empty default fails both prefix checks, so a missing url is rejected.
        String url = call.getString("url", "");
        // Only links to the app's own download locations are opened.
        if (
            !url.startsWith("https://app-host.example/downloads/") &&
            !url.startsWith("https://mirror-host.example/downloads/")
        ) {
            call.reject("Invalid app download.");
            return;
        }

        getActivity().runOnUiThread(() -> {
            try {
                // If no activity can handle the link, the exception is caught and turned into a
                // rejection.
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                call.resolve();
            } catch (Exception e) {
                call.reject("Open the download link in your browser.");
            }
        });
    }

    @PluginMethod
    public void share(PluginCall call) {
        String text = call.getString("text");
        String title = call.getString("title", "Invite friends");
        // Null or empty text is rejected before any UI work.
        if (text == null || text.isEmpty()) {
            call.reject("Nothing to share");
            return;
        }

        getActivity().runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, title);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                // The title is used both as the subject extra and as the chooser heading.
                getActivity().startActivity(Intent.createChooser(intent, title));
                call.resolve();
            } catch (Exception e) {
                call.reject("No sharing app is available.");
            }
        });
    }
}
