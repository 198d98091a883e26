// Stand-in for the Umeng share SDK's UMWeb (a link with title, description and thumbnail; not
// obtainable here). The stand-in shares to no platform, so the values are not kept.
package com.umeng.socialize.media;

public class UMWeb {

    public UMWeb(String url) {
    }

    public void setTitle(String title) {
    }

    public void setDescription(String description) {
    }

    public void setThumb(UMImage thumb) {
    }
}
