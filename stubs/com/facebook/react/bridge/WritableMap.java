// Stand-in for React Native.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface WritableMap {
    void putInt(String key, int value);

    HashMap<String, Object> toHashMap();
}
