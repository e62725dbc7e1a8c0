/* Stand-in for Umeng's share board settings: the stand-in board shows nothing, so it keeps none. */
package com.umeng.socialize.shareboard;

public class ShareBoardConfig {

    public void setTitleText(String text) {
    }

    public void setCancelButtonText(String text) {
    }
}
