// Stand-in for Realm Java's RealmObject, named by its obfuscated name io.realm.am: the base class of
// the app's Realm models. Realm cannot run here; it holds nothing.
package io.realm;

public abstract class am {
}
