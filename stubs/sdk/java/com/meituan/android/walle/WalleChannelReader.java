// Stand-in for Meituan Walle's WalleChannelReader (reads the channel written into the signed APK;
// not obtainable here). No channel is packaged on this host, so there is none to read.
package com.meituan.android.walle;

import android.content.Context;

public class WalleChannelReader {

    public static String getChannel(Context context) {
        return null;
    }
}
