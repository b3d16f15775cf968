/*
 * Upgrades a Realm file by adding three classes through the dynamic schema API. migrate first logs
 * both version numbers and the name of every class already in the schema. Then, only when the
 * target version is at least 45 and ItemModelRealm is not yet present, it creates ItemModelRealm
 * and passes it to the two helpers that build CategoryModelRealm and FilterModelRealm with list
 * links to it. oldVersion is logged but plays no part in that decision.
 */
package com.alraro.lollicam.models;

import com.alraro.lollicam.debug.SLLog;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Iterator;

public class ItemModelMigration implements RealmMigration {
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        SLLog.d("Migration", "Migration old ver:" + oldVersion);
        SLLog.d("Migration", "Migration new ver:" + newVersion);
        RealmSchema schema = realm.getSchema();
        // A raw Iterator over the schema's classes, hence the cast to RealmObjectSchema on each
        // step; this loop only logs.
        Iterator iterator = schema.getAll().iterator();
        while (iterator.hasNext()) {
            SLLog.d("Migration", "exist schema:" + ((RealmObjectSchema) iterator.next()).getClassName());
        }
        // The item schema must exist before the other two, because both add an items list pointing
        // at it. Example: newVersion 45 with no ItemModelRealm creates all three; a later run at
        // 46 finds ItemModelRealm and skips; newVersion 44 never creates anything.
        if (newVersion >= 45 && !schema.contains("ItemModelRealm")) {
            RealmObjectSchema itemSchema = createItemSchema(schema);
            createCategorySchema(schema, itemSchema);
            createFilterSchema(schema, itemSchema);
        }
    }

    private void createCategorySchema(RealmSchema schema, RealmObjectSchema itemSchema) {
        RealmObjectSchema categorySchema = schema.create("CategoryModelRealm");
        // uuid is the primary key; countries is a list of plain strings and items a list of
        // ItemModelRealm objects; FilterModelRealm below gets the identical field set.
        categorySchema.addField("uuid", String.class, FieldAttribute.PRIMARY_KEY);
        categorySchema.addField("title", String.class);
        categorySchema.addField("is_bundle", boolean.class);
        categorySchema.addField("updated_at", long.class);
        categorySchema.addField("description", String.class);
        categorySchema.addField("status", String.class);
        categorySchema.addRealmListField("countries", String.class);
        categorySchema.addRealmListField("items", itemSchema);
    }

    private void createFilterSchema(RealmSchema schema, RealmObjectSchema itemSchema) {
        RealmObjectSchema filterSchema = schema.create("FilterModelRealm");
        filterSchema.addField("uuid", String.class, FieldAttribute.PRIMARY_KEY);
        filterSchema.addField("title", String.class);
        filterSchema.addField("is_bundle", boolean.class);
        filterSchema.addField("updated_at", long.class);
        filterSchema.addField("description", String.class);
        filterSchema.addField("status", String.class);
        filterSchema.addRealmListField("countries", String.class);
        filterSchema.addRealmListField("items", itemSchema);
    }

    private RealmObjectSchema createItemSchema(RealmSchema schema) {
        RealmObjectSchema itemSchema = schema.create("ItemModelRealm");
        itemSchema.addField("uuid", String.class, FieldAttribute.PRIMARY_KEY);
        itemSchema.addField("title", String.class);
        itemSchema.addField("description", String.class);
        itemSchema.addField("thumbnail", String.class);
        itemSchema.addField("zip_file", String.class);
        itemSchema.addField("num_stickers", int.class);
        itemSchema.addField("num_effects", int.class);
        itemSchema.addField("num_bgms", int.class);
        itemSchema.addField("num_filters", int.class);
        itemSchema.addField("num_masks", int.class);
        itemSchema.addField("has_trigger", boolean.class);
        itemSchema.addField("status", String.class);
        itemSchema.addField("updated_at", long.class);
        itemSchema.addField("downloadStatus", String.class);
        itemSchema.addField("isFavorite", boolean.class);
        itemSchema.addField("slotNo", int.class);
        return itemSchema;
    }
}
