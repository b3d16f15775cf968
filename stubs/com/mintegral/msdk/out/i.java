// Stand-in for the Mintegral SDK's app wall handler that the app names by its obfuscated name
// com.mintegral.msdk.out.i (MtgWallHandler), not the SDK: there is no ad server, so a() shows no
// wall and says so in the device log (tag "Mintegral").
package com.mintegral.msdk.out;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class i {

    private final Map<String, Object> properties;

    public i(Map<String, Object> properties, Context context) {
        this.properties = properties;
    }

    /** The wall's properties for an ad unit (getWallProperties). */
    public static Map<String, Object> a(String unitId) {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("unit_id", unitId);
        return properties;
    }

    /** Show the wall (startWall): no wall to show. */
    public void a() {
        Log.i("Mintegral", "no app wall for " + properties + ": Mintegral stand-in, no ad server");
    }
}
