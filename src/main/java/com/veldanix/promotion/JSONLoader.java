/*
 * Turns one square event into the JSON text that the game's callback receives. Each of the nine
 * NativeData fields becomes a string property under its own name, which is how the tests read
 * eventType, appBundle and the rest back.
 */
package com.veldanix.promotion;

import com.veldanix.promotion.Unity3d.EventResultCallback.NativeData;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

//turns an event into the JSON that the game receives
public class JSONLoader {

    public String getJsonFromEvent(NativeData _data) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("eventType", _data.eventType);
        fields.put("androidId", _data.androidId);
        fields.put("bundleId", _data.bundleId);
        fields.put("appBundle", _data.appBundle);
        fields.put("videoUrl", _data.videoUrl);
        fields.put("timestamp", _data.timestamp);
        fields.put("adId", _data.adId);
        fields.put("placementType", _data.placementType);
        fields.put("waterfallName", _data.waterfallName);
        return new JSONObject(fields).toString();
    }
}
