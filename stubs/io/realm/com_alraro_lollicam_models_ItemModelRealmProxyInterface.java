// Stand-in for the accessor interface that Realm's annotation processor generates for
// models.ItemModel (this build does not run the processor): exactly the accessors ItemModel implements.
package io.realm;

/**
 * Pairs a getter and setter for each item field except uuid, which has only a getter, so this
 * interface cannot reassign it.
 */
public interface com_alraro_lollicam_models_ItemModelRealmProxyInterface {
    String realmGet$uuid();

    void realmSet$title(String title);

    String realmGet$title();

    void realmSet$description(String description);

    String realmGet$description();

    void realmSet$thumbnail(String thumbnail);

    String realmGet$thumbnail();

    void realmSet$zipFile(String zipFile);

    String realmGet$zipFile();

    int realmGet$numStickers();

    void realmSet$numStickers(int numStickers);

    int realmGet$numEffects();

    void realmSet$numEffects(int numEffects);

    int realmGet$numBgms();

    void realmSet$numBgms(int numBgms);

    int realmGet$numFilters();

    void realmSet$numFilters(int numFilters);

    int realmGet$numMasks();

    void realmSet$numMasks(int numMasks);

    boolean realmGet$hasTrigger();

    void realmSet$hasTrigger(boolean hasTrigger);

    String realmGet$status();

    void realmSet$status(String status);

    long realmGet$updatedAt();

    void realmSet$updatedAt(long updatedAt);

    String realmGet$downloadStatus();

    void realmSet$downloadStatus(String downloadStatus);

    boolean realmGet$isFavorite();

    void realmSet$isFavorite(boolean isFavorite);

    int realmGet$slotNo();

    void realmSet$slotNo(int slotNo);
}
