package com.veldanix.promotion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the promo service's waterfall JSON:
 * {"waterfallName": "...", "apps": [{"appBundle": "...", "videoUrl": "..."}]}
 */
public class WaterfallParser {
    private final String json;

    public WaterfallParser(String _json) {
        json = _json;
    }

    // Text that is not a waterfall throws, so it never replaces the cached one.
    public Waterfall parseJson() {
        try {
            JSONObject root = new JSONObject(json);
            String waterfallName = root.getString("waterfallName");
            JSONArray apps = root.getJSONArray("apps");
            List<Waterfall.AdData> adData = new ArrayList<>();
            for (int i = 0; i < apps.length(); i++) {
                JSONObject app = apps.getJSONObject(i);
                adData.add(new Waterfall.AdData(app.getString("appBundle"), app.getString("videoUrl"), waterfallName));
            }
            return new Waterfall(adData);
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a waterfall", e);
        }
    }
}
