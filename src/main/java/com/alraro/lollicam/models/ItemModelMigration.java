package com.alraro.lollicam.models;

import com.alraro.lollicam.debug.SLLog;

import io.realm.FieldAttribute;
import io.realm.aj;
import io.realm.ao;
import io.realm.ar;
import io.realm.l;

import java.util.Iterator;

/**
 * Realm migration that builds the item, category and filter tables once the target version is 45
 * or higher and no ItemModelRealm table exists yet.
 */
public class ItemModelMigration implements aj {
    @Override
    public void a(l realm, long oldVersion, long newVersion) {
        SLLog.d("Migration", "Migration old ver:" + oldVersion);
        SLLog.d("Migration", "Migration new ver:" + newVersion);
        ar schema = realm.h();
        // This loop only logs existing table names and changes nothing.
        Iterator iterator = schema.a().iterator();
        while (iterator.hasNext()) {
            SLLog.d("Migration", "exist schema:" + ((ao) iterator.next()).a());
        }
        // Checking for ItemModelRealm keeps the step from running twice. Once that table exists,
        // none of the three tables are created again.
        if (newVersion >= 45 && !schema.c("ItemModelRealm")) {
            // The item table must be created first because the category and filter tables both
            // reference it.
            ao itemSchema = createItemSchema(schema);
            createCategorySchema(schema, itemSchema);
            createFilterSchema(schema, itemSchema);
        }
    }

    private void createCategorySchema(ar schema, ao itemSchema) {
        ao categorySchema = schema.b("CategoryModelRealm");
        categorySchema.a("uuid", String.class, FieldAttribute.PRIMARY_KEY);
        categorySchema.a("title", String.class, new FieldAttribute[0]);
        categorySchema.a("is_bundle", boolean.class, new FieldAttribute[0]);
        categorySchema.a("updated_at", long.class, new FieldAttribute[0]);
        categorySchema.a("description", String.class, new FieldAttribute[0]);
        categorySchema.a("status", String.class, new FieldAttribute[0]);
        categorySchema.a("countries", String.class);
        // Links each category to the ItemModelRealm schema created above.
        categorySchema.a("items", itemSchema);
    }

    private void createFilterSchema(ar schema, ao itemSchema) {
        ao filterSchema = schema.b("FilterModelRealm");
        filterSchema.a("uuid", String.class, FieldAttribute.PRIMARY_KEY);
        filterSchema.a("title", String.class, new FieldAttribute[0]);
        filterSchema.a("is_bundle", boolean.class, new FieldAttribute[0]);
        filterSchema.a("updated_at", long.class, new FieldAttribute[0]);
        filterSchema.a("description", String.class, new FieldAttribute[0]);
        filterSchema.a("status", String.class, new FieldAttribute[0]);
        filterSchema.a("countries", String.class);
        // Links each filter to the same item schema that categories use.
        filterSchema.a("items", itemSchema);
    }

    /**
     * Column names and types follow ItemModel's serialized names and field types. uuid is the
     * primary key, so each item uuid can appear at most once.
     */
    private ao createItemSchema(ar schema) {
        ao itemSchema = schema.b("ItemModelRealm");
        itemSchema.a("uuid", String.class, FieldAttribute.PRIMARY_KEY);
        itemSchema.a("title", String.class, new FieldAttribute[0]);
        itemSchema.a("description", String.class, new FieldAttribute[0]);
        itemSchema.a("thumbnail", String.class, new FieldAttribute[0]);
        itemSchema.a("zip_file", String.class, new FieldAttribute[0]);
        itemSchema.a("num_stickers", int.class, new FieldAttribute[0]);
        itemSchema.a("num_effects", int.class, new FieldAttribute[0]);
        itemSchema.a("num_bgms", int.class, new FieldAttribute[0]);
        itemSchema.a("num_filters", int.class, new FieldAttribute[0]);
        itemSchema.a("num_masks", int.class, new FieldAttribute[0]);
        itemSchema.a("has_trigger", boolean.class, new FieldAttribute[0]);
        itemSchema.a("status", String.class, new FieldAttribute[0]);
        itemSchema.a("updated_at", long.class, new FieldAttribute[0]);
        itemSchema.a("downloadStatus", String.class, new FieldAttribute[0]);
        itemSchema.a("isFavorite", boolean.class, new FieldAttribute[0]);
        itemSchema.a("slotNo", int.class, new FieldAttribute[0]);
        return itemSchema;
    }
}
