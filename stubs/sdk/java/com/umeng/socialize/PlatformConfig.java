// Stand-in for the Umeng share SDK's PlatformConfig (not obtainable here). The stand-in shares to
// no real platform, so the platform keys are not needed and not kept.
package com.umeng.socialize;

public class PlatformConfig {

    public static void setWeixin(String appId, String appSecret) {
    }

    public static void setQQZone(String appId, String appKey) {
    }
}
