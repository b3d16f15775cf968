// Stand-in for Realm Java's RealmObjectProxy (obfuscated io.realm.internal.k); i() stands for
// realm$injectObjectContext(). No class here implements it.
package io.realm.internal;

public interface k {
    void i();
}
