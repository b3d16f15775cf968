// Stand-in for the accessor interface Realm's annotation processor generates for
// models.ItemModel (obfuscated io.realm.t): exactly the accessors ItemModel implements.
package io.realm;

public interface t {
    String a();

    void a(String title);

    String b();

    void b(String description);

    String c();

    void c(String thumbnail);

    String d();

    void d(String zipFile);

    String e();

    int f();

    void a(int numStickers);

    int g();

    void b(int numEffects);

    int h();

    void c(int numBgms);

    int h_();

    void d(int numFilters);

    int j();

    void e(int numMasks);

    boolean k();

    void a(boolean hasTrigger);

    String i_();

    void e(String status);

    long m();

    void a(long updatedAt);

    String n();

    void f(String downloadStatus);

    boolean o();

    void b(boolean isFavorite);

    int p();

    void f(int slotNo);
}
