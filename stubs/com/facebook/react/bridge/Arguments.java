// Stand-in for React Native.
package com.facebook.react.bridge;

import java.util.HashMap;

public class Arguments {

    public static WritableMap createMap() {
        HashMap<String, Object> values = new HashMap<>();
        // Only putInt and toHashMap, unlike React Native's map.
        return new WritableMap() {
            @Override
            public void putInt(String key, int value) {
                values.put(key, value);
            }

            @Override
            public HashMap<String, Object> toHashMap() {
                return new HashMap<>(values);
            }
        };
    }
}
