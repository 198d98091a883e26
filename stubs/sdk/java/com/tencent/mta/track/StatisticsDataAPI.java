// Stand-in for the Tencent MTA visual-tracking SDK's StatisticsDataAPI (not obtainable here).
// Nothing is tracked, so starting it does nothing.
package com.tencent.mta.track;

import android.content.Context;

public class StatisticsDataAPI {

    public static void instance(Context context) {
    }
}
