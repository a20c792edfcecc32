// Stand-in for React Native.
package com.facebook.react.uimanager;

/**
 * Only a no-argument constructor, whereas React Native's takes a message.
 */
public class IllegalViewOperationException extends RuntimeException {
}
