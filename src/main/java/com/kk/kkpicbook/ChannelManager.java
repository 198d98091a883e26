/*
 * Keeps the channel and share channel as static numbers that start at the default 91000 until
 * initChannel parses the packaged channel string, so readers of the getters see the default unless
 * initChannel ran first.
 */
package com.kk.kkpicbook;

import android.content.Context;
import android.util.Log;

import com.meituan.android.walle.WalleChannelReader;

public class ChannelManager {

    private static final int DEFAULT_CHANNEL = 91000;
    private static int channel = DEFAULT_CHANNEL;
    private static int shareChannel = DEFAULT_CHANNEL;

    public ChannelManager() {
    }

    public static int getChannel() {
        return channel;
    }

    private static void setChannel(int channel) {
        ChannelManager.channel = channel;
    }

    public static boolean isDefaultChannel() {
        return channel == DEFAULT_CHANNEL;
    }

    public static int getShareChannel() {
        return shareChannel;
    }

    private static void setShareChannel(int shareChannel) {
        ChannelManager.shareChannel = shareChannel;
    }

    /**
     * For 92001-x.sf both numbers become 92001, and for 92001-x only the channel changes. With no
     * dash, splits[1] throws after the channel is already set, and the empty catch keeps that
     * value.
     */
    public static void initChannel(Context context) {
        try {
            String channelString = WalleChannelReader.getChannel(context);
            if (channelString != null) {
                String[] splits = channelString.split("-");
                setChannel(Integer.parseInt(splits[0]));
                if (splits[1].endsWith(".sf")) {
                    setShareChannel(getChannel());
                }
            }
            Log.d("---", "--------> CHANNEL = " + getChannel());
        } catch (Exception e) {
        }
    }
}
