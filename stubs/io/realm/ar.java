// Stand-in for Realm Java's RealmSchema (obfuscated io.realm.ar): a() stands for getAll(),
// b(name) for create(name), c(name) for contains(name).
package io.realm;

import java.util.Set;

public interface ar {
    Set<ao> a();

    ao b(String className);

    boolean c(String className);
}
