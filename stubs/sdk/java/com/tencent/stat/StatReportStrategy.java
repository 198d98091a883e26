// Stand-in for the Tencent MTA statistics SDK's StatReportStrategy (not obtainable here), with the
// one strategy the app picks.
package com.tencent.stat;

/**
 * MTA defines further strategies.
 */
public enum StatReportStrategy {
    INSTANT
}
