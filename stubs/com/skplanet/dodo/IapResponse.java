/*
 * Stand-in for SK planet's T store IAP plugin (a billing service this program can't have): an
 * answer of the plugin.
 */
package com.skplanet.dodo;

public class IapResponse {

    private final String content;

    public IapResponse(String content) {
        this.content = content;
    }

    public String getContentToString() {
        return content;
    }

    public int getContentLength() {
        return content == null ? 0 : content.length();
    }
}
