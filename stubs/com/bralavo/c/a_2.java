// Stand-in for the bralavo ad SDK's native ad, named by its obfuscated name com.bralavo.c.a_2 (its
// getters under their obfuscated names). The stand-in SDK loads no ad, so none is ever made.
package com.bralavo.c;

public class a_2 {

    private final String title;
    private final String body;
    private final String callToAction;
    private final String mainImageUrl;
    private final String iconUrl;

    public a_2(String title, String body, String callToAction, String mainImageUrl, String iconUrl) {
        this.title = title;
        this.body = body;
        this.callToAction = callToAction;
        this.mainImageUrl = mainImageUrl;
        this.iconUrl = iconUrl;
    }

    /** Title. */
    public String v() {
        return title;
    }

    /** Body text. */
    public String w() {
        return body;
    }

    /** Main image URL. */
    public String y() {
        return mainImageUrl;
    }

    /** Icon URL. */
    public String z() {
        return iconUrl;
    }

    /** Call-to-action text. */
    public String B() {
        return callToAction;
    }
}
