// Stand-in for the Tencent MTA statistics SDK's StatSpecifyReportedInfo (not obtainable here).
// Nothing is reported, so the values are not kept.
package com.tencent.stat;

public class StatSpecifyReportedInfo {

    public void setAppKey(String appKey) {
    }

    public void setInstallChannel(String channel) {
    }
}
