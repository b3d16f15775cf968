// Stand-in for the accessor interface Realm's annotation processor generates for
// models.Filter (obfuscated io.realm.o): exactly the accessors Filter implements.
package io.realm;

public interface o {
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
