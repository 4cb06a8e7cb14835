/*
 * Lets the web layer change the host activity's window: toggle or clear fullscreen, and set the
 * status bar colour and whether its icons suit a light or dark bar. Each public method posts its
 * window change to the UI thread with runOnUiThread and resolves the call straight after posting,
 * so the result does not wait for the change. setStatusBar(PluginCall) checks and defaults its
 * options, then passes the parsed colour and style to the private overload, which applies them.
 */
package com.velrara.portal.StatusBar;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Objects;

@CapacitorPlugin(name = "StatusBar")
public class StatusBarPlugin extends Plugin {

    private static final String TAG = StatusBarPlugin.class.getSimpleName();

    @PluginMethod
    public void toggleFullscreen(PluginCall call) {
        Activity activity = getActivity();
        activity.runOnUiThread(() -> {
            Window window = activity.getWindow();
            WindowManager.LayoutParams attrs = window.getAttributes();
            // XOR flips FLAG_FULLSCREEN, so calls alternate: set if it was clear, cleared if it
            // was set.
            attrs.flags ^= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            window.setAttributes(attrs);
        });
        call.resolve();
    }

    @PluginMethod
    public void disableFullscreen(PluginCall call) {
        Activity activity = getActivity();
        activity.runOnUiThread(() -> {
            Window window = activity.getWindow();
            // Clearing a flag that is not set changes nothing, so repeated calls leave the window
            // out of fullscreen.
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        });
        call.resolve();
    }

    @PluginMethod
    public void setStatusBar(PluginCall call) {
        if (!call.hasOption("color")) {
            call.reject("missing color: must provide a 'color' property");
            return;
        }

        Log.d(TAG, String.format(
                "setBackgroundColor: color: %s, style: %s",
                call.getString("color"),
                call.getString("style")));

        int color;
        try {
            // A string parseColor cannot read throws IllegalArgumentException and ends the call
            // with an error before any window change.
            color = Color.parseColor(Objects.requireNonNull(call.getString("color")).toUpperCase());
        } catch (IllegalArgumentException e) {
            call.error("invalid color provided: 'color' must be a hex string (e.g. #FFFFFF)");
            return;
        }

        String style;
        if (call.hasOption("style")) {
            style = call.getString("style");
            // The check is case-sensitive, so "light" or "DARK" fails.
            if (!style.equals("Light") && !style.equals("Dark")) {
                call.error("invalid style provided: 'style' must be 'Light' or 'Dark'");
                return;
            }
        } else {
            // Without a style, white (however it is written) gives Light; any other colour Dark.
            style = color == Color.WHITE
                    ? "Light"
                    : "Dark";
        }


        setStatusBar(color, style);
        call.resolve();
    }

    private void setStatusBar(int color, String style) {
        Activity activity = getActivity();
        activity.runOnUiThread(() -> {
            Window window = activity.getWindow();
            // The status bar colour shows only when the window draws system bar backgrounds and
            // the status bar is not translucent, hence both flag changes first.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);

            // Starting from the current flags keeps every other visibility bit; only
            // LIGHT_STATUS_BAR is set for Light or cleared for Dark.
            int decorColor = window.getDecorView().getSystemUiVisibility();
            if (style.equals("Light")) {
                decorColor |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                decorColor &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            window.getDecorView().setSystemUiVisibility(decorColor);
        });
    }
}
