/*
 * Application entry point that only runs the base GameApplication startup.
 */
package com.tencent.tmgp.qldqlmol;

public class GameApplication extends com.qulefrxmtduc.GameApplication {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
