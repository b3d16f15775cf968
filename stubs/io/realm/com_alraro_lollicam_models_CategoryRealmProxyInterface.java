// Stand-in for the accessor interface that Realm's annotation processor generates for
// models.Category (this build does not run the processor): exactly the accessors Category implements.
package io.realm;

public interface com_alraro_lollicam_models_CategoryRealmProxyInterface {
    String realmGet$uuid();

    String realmGet$title();

    void realmSet$title(String title);

    boolean realmGet$isBundle();

    void realmSet$isBundle(boolean isBundle);

    long realmGet$updatedAt();

    void realmSet$updatedAt(long updatedAt);

    String realmGet$description();

    void realmSet$description(String description);

    String realmGet$status();

    void realmSet$status(String status);

    RealmList realmGet$countries();

    void realmSet$countries(RealmList countries);

    RealmList realmGet$items();
}
