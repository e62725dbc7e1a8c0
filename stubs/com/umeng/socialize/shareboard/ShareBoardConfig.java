/* Stand-in for Umeng's share board settings: see ShareAction. */
package com.umeng.socialize.shareboard;

public class ShareBoardConfig {
    private String titleText;
    private String cancelButtonText;

    public void setTitleText(String text) {
        titleText = text;
    }

    public void setCancelButtonText(String text) {
        cancelButtonText = text;
    }
}
