// Stand-in for the bralavo ad SDK's native ad listener, named by its obfuscated name com.bralavo.c.c.
package com.bralavo.c;

import java.util.List;

public interface c {
    void onLoadError(b_2 error);

    void onAdLoaded(List<a_2> ads);

    void onAdClickStart(a_2 ad);

    void onAdfilled();

    void onAdClicked(a_2 ad);

    void onAdClickEnd(a_2 ad);
}
