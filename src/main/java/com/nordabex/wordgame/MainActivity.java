/*
 * Hosts the Capacitor web app, registering the radio plugin before super.onCreate builds the
 * bridge.
 */
package com.nordabex.wordgame;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(NordabexRadioPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
