/*
 * Splash screen on a white background that opens MainActivity and finishes itself once the base
 * class reports the splash has stopped.
 */
package com.tencent.tmgp.qldqlmol;

import android.content.Intent;
import android.graphics.Color;

import com.qulefrxmtduc.GameSplashActivity;

public class SplashActivity extends GameSplashActivity {
    @Override
    public void onSplashStop() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public int getBackgroundColor() {
        return Color.WHITE;
    }
}
