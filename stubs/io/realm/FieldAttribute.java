// Stand-in for Realm Java's io.realm.FieldAttribute (the public enum of field attributes).
package io.realm;

public enum FieldAttribute {
    INDEXED,
    PRIMARY_KEY,
    REQUIRED
}
