// Stand-in for Realm Java's RealmList, named by its obfuscated name io.realm.ai: a plain ArrayList,
// so Gson can create and fill it from a JSON array.
package io.realm;

import java.util.ArrayList;

public class ai<E> extends ArrayList<E> {

    public ai() {
        super();
    }
}
