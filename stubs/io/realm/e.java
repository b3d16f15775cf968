// Stand-in for the accessor interface Realm's annotation processor generates for
// models.Category (obfuscated io.realm.e): exactly the accessors Category implements.
package io.realm;

public interface e {
    String a();

    String b();

    void a(String title);

    boolean c();

    void a(boolean isBundle);

    long d();

    void a(long updatedAt);

    String e();

    void b(String description);

    String f();

    void c(String status);

    ai g();

    void a(ai countries);

    ai h();
}
