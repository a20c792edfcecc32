// Stand-in for React Native.
package com.facebook.react.bridge;

public interface NativeModule {
    /** The name that JavaScript finds the module by. */
    String getName();
}
