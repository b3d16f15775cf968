/*
 * Gson model of one geofence, built as a geometry plus a properties object, with local state kept
 * outside properties: start and expire dates, shown, ignored and popupAlwaysShown. Nearly every
 * getter and setter forwards to the private GeofenceProperties instance. The coordinate methods
 * read pair 0 of the geometry, which stores longitude first, and turn it into a Maps LatLng,
 * CircleOptions, MarkerOptions or a Location. Display is decided in two places: isStarted checks
 * the start date, and isDisplayable checks the popup schedule and the expire date. Neither method
 * calls the other.
 */
package com.alraro.lollicam.models;

import android.location.Location;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.annotations.SerializedName;
import com.alraro.lollicam.data.DisplaySchedule;
import com.alraro.lollicam.utils.JsonUtils;

import java.util.Date;
import java.util.List;

public class GeofenceModel {
    /**
     * Starts as a PointGeometry, so a model built in code has somewhere to write coordinates.
     * Every coordinate method here asks it for index 0.
     */
    @SerializedName("geometry")
    private Geometry geometry = new PointGeometry();
    /**
     * Starts as an empty GeofenceProperties so the forwarding accessors below have an object to
     * work on in a model built in code.
     */
    @SerializedName("properties")
    private GeofenceProperties properties = new GeofenceProperties();
    private Date startDate;
    private Date expireDate;
    /**
     * A plain flag on the model itself, not in properties, read and written only through isShown
     * and setShown.
     */
    private boolean shown;
    private boolean popupAlwaysShown;
    /** Set by GeofenceStorage from its ignored marks; not written with the model. */
    private transient boolean ignored;

    @Override
    public String toString() {
        return "[id:" + properties.getId() + ", title:" + properties.getTitle() +
                ", lat/lng:" + geometry.getCoordinatesString() +
                ", radius:" + properties.getRadius() +
                ", geo_version:" + properties.getVersion() +
                ", geo_is_valid:" + properties.isValid() +
                "]";
    }

    /**
     * The geometry must already hold a pair at index 0, because coordinate[1] (latitude) and
     * coordinate[0] (longitude) are read without the check getLatLng makes. The radius comes from
     * properties, and Maps takes it in meters. Both colors are fully opaque ARGB values.
     */
    public CircleOptions toCircleOptions() {
        double[] coordinate = geometry.getCoordinate(0);

        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(new LatLng(coordinate[1], coordinate[0]));
        circleOptions.fillColor(0xFFFF4F5E); // lollicam_red_color
        circleOptions.strokeColor(0xFFFF7EA8); // lollicam_key_color
        circleOptions.strokeWidth(2);

        circleOptions.radius(properties.getRadius());

        return circleOptions;
    }

    /**
     * Same precondition as toCircleOptions. The marker title is the geofence title from
     * properties.
     */
    public MarkerOptions toMarkerOptions() {
        double[] coordinate = geometry.getCoordinate(0);

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(new LatLng(coordinate[1], coordinate[0]));
        markerOptions.title(properties.getTitle());

        return markerOptions;
    }

    /**
     * Returns null when the geometry has no array or fewer than two values. Example: a stored
     * [10.0, 20.0] gives LatLng(20.0, 10.0), latitude first.
     */
    public LatLng getLatLng() {
        LatLng latLng = null;
        double[] coordinate = geometry.getCoordinate(0);
        if (coordinate != null && coordinate.length > 1) {
            latLng = new LatLng(coordinate[1], coordinate[0]);
        }

        return latLng;
    }

    /**
     * The provider string "latlng" only labels the Location. When there is no coordinate pair the
     * result is null, not an empty Location.
     */
    public Location getLocation() {
        Location loc = new Location("latlng");
        double[] coordinate = geometry.getCoordinate(0);
        if (coordinate != null && coordinate.length > 1) {
            loc.setLatitude(coordinate[1]);
            loc.setLongitude(coordinate[0]);
        } else {
            loc = null;
        }

        return loc;
    }

    /**
     * Takes latitude first, but the geometry stores longitude first. A PointGeometry ignores index
     * 0; a PolygonGeometry uses it as the first pair.
     */
    public void setCoordinates(double latitude, double longitude) {
        geometry.setCoordinate(0, latitude, longitude);
    }

    /**
     * Reads coordinate[1], or returns -1 when there is no pair.
     */
    public double getLatitude() {
        double latitude = -1;
        double[] coordinate = geometry.getCoordinate(0);
        if (coordinate != null && coordinate.length > 1) {
            latitude = coordinate[1];
        }

        return latitude;
    }

    /**
     * Reads coordinate[0], or returns -1 when there is no pair.
     */
    public double getLongitude() {
        double longitude = -1;
        double[] coordinate = geometry.getCoordinate(0);
        if (coordinate != null && coordinate.length > 1) {
            longitude = coordinate[0];
        }

        return longitude;
    }

    /**
     * The whole coordinate array as JSON, whatever the geometry type.
     */
    public String getCoordinatesString() {
        return geometry.getCoordinatesString();
    }

    /**
     * From here through setDisplayTime, each accessor forwards to the member of properties with
     * the same name, with no checks and no copies.
     */
    public String getId() {
        return properties.getId();
    }

    public void setId(String id) {
        properties.setId(id);
    }

    public String getTitle() {
        return properties.getTitle();
    }

    public void setTitle(String title) {
        properties.setTitle(title);
    }

    public float getRadius() {
        return properties.getRadius();
    }

    public void setRadius(float radius) {
        properties.setRadius(radius);
    }

    public String getThumbnailUrl() {
        return properties.getThumbnailUrl();
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        properties.setThumbnailUrl(thumbnailUrl);
    }

    public String getMessage() {
        return properties.getMessage();
    }

    public void setMessage(String message) {
        properties.setMessage(message);
    }

    public int getVersion() {
        return properties.getVersion();
    }

    public void setVersion(int version) {
        properties.setVersion(version);
    }

    /**
     * Returns the list held by properties, so changes made through it change this model.
     * getContentName reads its first element.
     */
    public List<ContentItem> getItems() {
        return properties.getItems();
    }

    public void setItems(List<ContentItem> items) {
        properties.setItems(items);
    }

    public List<ContentItem> getWatermarks() {
        return properties.getWatermarks();
    }

    public void setWatermarks(List<ContentItem> watermarks) {
        properties.setWatermarks(watermarks);
    }

    public String getBgColor() {
        return properties.getBgColor();
    }

    public void setBgColor(String bgColor) {
        properties.setBgColor(bgColor);
    }

    public String getBgImage() {
        return properties.getBgImage();
    }

    public void setBgImage(String bgImage) {
        properties.setBgImage(bgImage);
    }

    public boolean isValid() {
        return properties.isValid();
    }

    public void setValid(boolean valid) {
        properties.setValid(valid);
    }

    public GeofencePopup getImagePopup() {
        return properties.getImagePopup();
    }

    public void setImagePopup(GeofencePopup imagePopup) {
        properties.setImagePopup(imagePopup);
    }

    public DisplaySchedule getDisplayTime() {
        return properties.getDisplayTime();
    }

    public void setDisplayTime(DisplaySchedule displayTime) {
        properties.setDisplayTime(displayTime);
    }

    /**
     * A flag on the model itself rather than in properties; nothing else in this class reads it.
     */
    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    public boolean isIgnored() {
        return ignored;
    }

    public void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }

    /**
     * True when the image popup is to be shown on every visit, not only until it was first seen.
     */
    public boolean isPopupAlwaysShown() {
        return popupAlwaysShown;
    }

    /**
     * The name of the geofence's content: the id of its first item, whose folder holds it once
     * downloaded. Null when it has no items.
     */
    public String getContentName() {
        List<ContentItem> items = properties.getItems();
        // Example: items with ids "a" and "b" give "a". An empty list gives null, the same as a
        // null list.
        return items == null || items.isEmpty() ? null : items.get(0).getId();
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    /**
     * The schedule check uses the popup's own display_time, not geo_display_time from the
     * properties. No popup, or a popup with no display_time, passes that check.
     */
    public boolean isDisplayable() {
        // The result is the AND of two parts. The popup part is true when there is no popup, when
        // the popup's display_time is null, or when that schedule's isDisplayable is true. The
        // date part is true when expireDate is null or the current time is strictly before it.
        // Example: with expiry at 12:00, a call at 11:59 passes and a call at 12:00 fails.
        // startDate is not checked here; isStarted covers it.
        GeofencePopup imagePopup = properties.getImagePopup();
        Date currentDate = new Date();

        return (imagePopup == null || (imagePopup.displayTime != null && imagePopup.displayTime.isDisplayable()) || imagePopup.displayTime == null) &&
                (expireDate == null || currentDate.before(expireDate));
    }

    /**
     * A null startDate counts as started. Otherwise the current time must be strictly after it, so
     * a call at exactly the start time returns false.
     */
    public boolean isStarted() {
        Date currentDate = new Date();

        return startDate == null || currentDate.after(startDate);
    }

    /**
     * The JSON "properties" object. Its keys carry a geo_ prefix except radius, items and
     * watermarks, and radius is the value handed to CircleOptions. Because it is private, outside
     * code reaches it only through GeofenceModel's forwarding accessors.
     */
    private class GeofenceProperties {
        @SerializedName("geo_id")
        private String id;
        @SerializedName("geo_title")
        private String title;
        @SerializedName("radius")
        private float radius;
        @SerializedName("geo_thumbnail_url")
        private String thumbnailUrl;
        @SerializedName("geo_message")
        private String message;
        @SerializedName("geo_version")
        private int version;
        @SerializedName("items")
        private List<ContentItem> items;
        @SerializedName("watermarks")
        private List<ContentItem> watermarks;
        @SerializedName("geo_bgcolor")
        private String bgColor;
        @SerializedName("geo_bgimage")
        private String bgImage;
        @SerializedName("geo_isValid")
        private boolean valid;
        /**
         * Read directly by isDisplayable; null means the geofence has no image popup.
         */
        @SerializedName("geo_image_popup")
        private GeofencePopup imagePopup;
        @SerializedName("geo_display_time")
        private DisplaySchedule displayTime = new DisplaySchedule();

        @Override
        public String toString() {
            return "[id: " + this.id + ", title: " + this.title +
                    ", radius: " + this.radius +
                    ", geo_thumbnail_url: " + this.thumbnailUrl +
                    ", message: " + this.message +
                    ", geo_version: " + this.version +
                    ", geo_stickers(size): " + this.items.size() +
                    ", geo_watermarks(size): " + this.watermarks.size() +
                    ", geo_bgcolor: " + this.bgColor +
                    ", geo_bgimage: " + this.bgImage +
                    ", geo_is_valid: " + this.valid +
                    ", geo_display_time: " + this.displayTime +
                    ", geo_image_popup: " + this.imagePopup +
                    "]";
        }

        public GeofenceProperties() {
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public float getRadius() {
            return radius;
        }

        public void setRadius(float radius) {
            this.radius = radius;
        }

        public String getThumbnailUrl() {
            return thumbnailUrl;
        }

        public void setThumbnailUrl(String thumbnailUrl) {
            this.thumbnailUrl = thumbnailUrl;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public int getVersion() {
            return version;
        }

        public void setVersion(int version) {
            this.version = version;
        }

        public List<ContentItem> getItems() {
            return items;
        }

        public void setItems(List<ContentItem> items) {
            this.items = items;
        }

        public String getBgColor() {
            return bgColor;
        }

        public void setBgColor(String bgColor) {
            this.bgColor = bgColor;
        }

        public String getBgImage() {
            return bgImage;
        }

        public void setBgImage(String bgImage) {
            this.bgImage = bgImage;
        }

        public boolean isValid() {
            return valid;
        }

        public void setValid(boolean valid) {
            this.valid = valid;
        }

        public DisplaySchedule getDisplayTime() {
            return displayTime;
        }

        public void setDisplayTime(DisplaySchedule displayTime) {
            this.displayTime = displayTime;
        }

        public GeofencePopup getImagePopup() {
            return imagePopup;
        }

        public void setImagePopup(GeofencePopup imagePopup) {
            this.imagePopup = imagePopup;
        }

        public List<ContentItem> getWatermarks() {
            return watermarks;
        }

        public void setWatermarks(List<ContentItem> watermarks) {
            this.watermarks = watermarks;
        }
    }

    /**
     * Popup settings from geo_image_popup: an image url, a scheme string and its own display_time.
     * Only url has a getter. GeofenceModel reads displayTime directly, which the nesting allows
     * even though the field is private.
     */
    public class GeofencePopup {
        @SerializedName("url")
        private String url;
        @SerializedName("scheme")
        private String scheme;
        @SerializedName("display_time")
        private DisplaySchedule displayTime;

        @Override
        public String toString() {
            return "[url: " + this.url + ", scheme: " + this.scheme + ", geo_display_time: " + this.displayTime + "]";
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Common shape for both geometries. i picks a coordinate pair: PointGeometry ignores it and
     * PolygonGeometry indexes into its pairs. setCoordinate takes latitude first, and both
     * implementations store longitude first. Only PointGeometry holds a ShapeType.
     */
    public interface Geometry {
        enum ShapeType {
            Point, Polygon
        }

        double[] getCoordinate(int i);
        void setCoordinate(int i, double lat, double lng);
        String getCoordinatesString();
    }

    /**
     * A single coordinate pair stored as [longitude, latitude].
     */
    public class PointGeometry implements Geometry {
        @SerializedName("type")
        private String type;
        @SerializedName("coordinates")
        private double[] coordinates;
        private final ShapeType shapeType = ShapeType.Point;

        @Override
        public String toString() {
            return "[type: " + this.type + ", coordinates: " + getCoordinatesString() + "]";
        }

        /**
         * Ignores i and returns the stored array itself, not a copy, so every index gives the same
         * pair. The array is null until coordinates are set or parsed.
         */
        @Override
        public double[] getCoordinate(int i) {
            return coordinates;
        }

        @Override
        public void setCoordinate(int i, double lat, double lng) {
            // Any array that is not exactly two long is replaced. Example: a stored [1.0, 2.0,
            // 3.0] becomes a new two-element array, and the third value is lost.
            if (this.coordinates == null || this.coordinates.length != 2) {
                this.coordinates = new double[2];
            }

            // stored longitude first, then latitude
            this.coordinates[0] = lng;
            this.coordinates[1] = lat;
        }

        @Override
        public String getCoordinatesString() {
            return JsonUtils.toJson(coordinates);
        }
    }

    /**
     * A list of coordinate pairs, each stored as [longitude, latitude].
     */
    public class PolygonGeometry implements Geometry {
        @SerializedName("type")
        private String type;
        @SerializedName("coordinates")
        private double[][] coordinates;

        @Override
        public String toString() {
            return "[type: " + this.type + ", coordinates: " + getCoordinatesString() + "]";
        }

        /**
         * An index past either end gives null instead of throwing, because the bounds exception is
         * caught and ignored.
         */
        @Override
        public double[] getCoordinate(int i) {
            double[] coordinate = null;
            try {
                coordinate = this.coordinates[i];
            } catch (IndexOutOfBoundsException e) { }
            return coordinate;
        }

        @Override
        public void setCoordinate(int i, double lat, double lng) {
            // Only a null or empty array is rebuilt, sized to i + 1 pairs of zeros. Example: i = 2
            // on an empty polygon gives [[0,0],[0,0],[lng,lat]].
            if (this.coordinates == null || this.coordinates.length < 1) {
                this.coordinates = new double[i + 1][];
                for (int idx = 0; idx < this.coordinates.length; idx++) {
                    this.coordinates[idx] = new double[2];
                }
            }

            // An existing array is never grown. When it holds i or fewer pairs, the write is
            // dropped without error; example: two pairs and i = 2 change nothing.
            if (this.coordinates.length <= i) {
                return;
            }

            this.coordinates[i][0] = lng;
            this.coordinates[i][1] = lat;
        }

        @Override
        public String getCoordinatesString() {
            return JsonUtils.toJson(coordinates);
        }
    }
}
