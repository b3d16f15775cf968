// Stand-in for Realm Java's RealmObjectSchema (obfuscated io.realm.ao): a() stands for
// getClassName(), a(name, type, attributes) for addField, a(name, type) for addRealmListField of
// values and a(name, schema) for addRealmListField of objects.
package io.realm;

public interface ao {
    String a();

    ao a(String fieldName, Class<?> fieldType, FieldAttribute... attributes);

    ao a(String fieldName, Class<?> primitiveType);

    ao a(String fieldName, ao objectSchema);
}
