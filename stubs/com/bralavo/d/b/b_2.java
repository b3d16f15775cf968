// Stand-in for the bralavo ad SDK's native ad manager, named by its obfuscated name
// com.bralavo.d.b.b_2, not the SDK: the ad server is not rebuilt, so a() loads no ad and reports a
// load error to the listener at once.
package com.bralavo.d.b;

import android.content.Context;
import android.view.View;

import com.bralavo.ad.net.HttpRequest;
import com.bralavo.c.a_2;
import com.bralavo.c.c;

public class b_2 {

    private final String unitId;
    private c listener;

    public b_2(Context context, String unitId, int adCount) {
        this.unitId = unitId;
    }

    /** Sets the listener. */
    public void a(c listener) {
        this.listener = listener;
    }

    /** Loads: no ad, a load error. */
    public void a() {
        if (listener != null) {
            listener.onLoadError(new com.bralavo.c.b_2(HttpRequest.NO_AD_SERVER + " (unit " + unitId + ")"));
        }
    }

    /** Registers an ad's view for clicks. */
    public void a(a_2 ad, View view) {
    }

    /** Unregisters the view. */
    public void b() {
    }

    /** Destroys. */
    public void c() {
        listener = null;
    }
}
