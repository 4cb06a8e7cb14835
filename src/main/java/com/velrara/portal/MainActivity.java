/*
 * Starts the app's host activity with the StatusBar plugin added to the bridge.
 */
package com.velrara.portal;

import android.os.Bundle;

import com.velrara.portal.StatusBar.StatusBarPlugin;
import com.getcapacitor.BridgeActivity;

import java.util.List;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate so the bridge built there already includes
        // StatusBarPlugin.
        this.registerPlugins(List.of(
                StatusBarPlugin.class
        ));

        super.onCreate(savedInstanceState);
    }
}
