package com.veldanix.promotion;

/**
 * The types that the Unity game implements and the plug-in calls back.
 */
public class Unity3d {

    //receives each square event as JSON
    public interface EventResultCallback {
        void OnResult(String json);

        //the fields of one event, as SquareManager.sendEvent passes them
        class NativeData {
            public final String eventType;
            public final String androidId;
            public final String bundleId; // the host app
            public final String appBundle; // the promoted app
            public final String videoUrl;
            public final String timestamp; // UTC, yyyy-MM-dd'T'HH:mm:ss
            public final String adId;
            public final String placementType;
            public final String waterfallName;

            public NativeData(String _eventType, String _androidId, String _bundleId, String _appBundle, String _videoUrl,
                              String _timestamp, String _adId, String _placementType, String _waterfallName) {
                eventType = _eventType;
                androidId = _androidId;
                bundleId = _bundleId;
                appBundle = _appBundle;
                videoUrl = _videoUrl;
                timestamp = _timestamp;
                adId = _adId;
                placementType = _placementType;
                waterfallName = _waterfallName;
            }
        }
    }

    public enum EventType {
        ClickSquare,
        ImpressionSquare
    }

    public interface SimpleCallback {
        void OnCallback();
    }
}
