// Stand-in for the channel SDK, which no registry serves: only what the app calls.
package com.qulefrxmtduc;

public class Extend {
    private static final Extend INSTANCE = new Extend();
    /** The channel that the app is packed for. */
    public static int channelType = 1;

    public static Extend getInstance() {
        return INSTANCE;
    }

    public int getChannelType() {
        return channelType;
    }
}
