// Stand-in for Realm Java's RealmMigration (obfuscated io.realm.aj); a(realm, old, new) stands for
// migrate(DynamicRealm, oldVersion, newVersion).
package io.realm;

public interface aj {
    void a(l realm, long oldVersion, long newVersion);
}
