// Stand-in for Realm Java's DynamicRealm (obfuscated io.realm.l); h() stands for getSchema().
package io.realm;

public interface l {
    ar h();
}
