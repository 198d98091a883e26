// Stand-in for the Umeng share SDK's UMAuthListener (not obtainable here). The app only passes
// null for it to UMShareAPI.deleteOauth, so the type has no members.
package com.umeng.socialize;

public interface UMAuthListener {
}
