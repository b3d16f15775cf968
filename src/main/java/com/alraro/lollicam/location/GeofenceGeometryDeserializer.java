package com.alraro.lollicam.location;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.alraro.lollicam.models.GeofenceModel;

import java.lang.reflect.Type;

/**
 * Gson deserializer that picks the concrete Geometry subclass from the "type" field.
 */
public class GeofenceGeometryDeserializer implements JsonDeserializer {

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return deserializeGeometry(json, typeOfT, context);
    }

    public GeofenceModel.Geometry deserializeGeometry(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // json must be an object, else getAsJsonObject throws IllegalStateException. A missing or
        // unmapped "type" gives a null shapeType, which is refused as an unrecognized one. The
        // subclass deserialize calls must not resolve back to this deserializer, or they recurse.
        final JsonObject jsonGeometry = json.getAsJsonObject();
        final JsonElement jsonShapeType = jsonGeometry.get("type");
        GeofenceModel.Geometry.ShapeType shapeType = context.deserialize(jsonShapeType, GeofenceModel.Geometry.ShapeType.class);

        GeofenceModel.Geometry geometry;
        if (shapeType == null) {
            throw new JsonParseException("Unrecognized shape type: " + jsonShapeType);
        }
        switch (shapeType) {
            case Point:
                geometry = context.deserialize(json, GeofenceModel.PointGeometry.class);
                break;
            case Polygon:
                geometry = context.deserialize(json, GeofenceModel.PolygonGeometry.class);
                break;
            default:
                throw new JsonParseException("Unrecognized shape type: " + shapeType);
        }

        return geometry;
    }
}
