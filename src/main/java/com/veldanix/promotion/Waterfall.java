package com.veldanix.promotion;

import java.util.List;

/**
 * The promo service's waterfall: the promoted apps in the order they take turns.
 */
public class Waterfall {
    private final List<AdData> apps;

    public Waterfall(List<AdData> _apps) {
        apps = _apps;
    }

    public List<AdData> getApps() {
        return apps;
    }

    //one promoted app: its bundle id, its square video, and the waterfall it came in
    public static class AdData {
        private final String appBundle;
        private final String videoUrl;
        private final String waterfallName;

        public AdData(String _appBundle, String _videoUrl, String _waterfallName) {
            appBundle = _appBundle;
            videoUrl = _videoUrl;
            waterfallName = _waterfallName;
        }

        public String getAppBundle() {
            return appBundle;
        }

        public String getVideoUrl() {
            return videoUrl;
        }

        public String getWaterfallName() {
            return waterfallName;
        }
    }
}
