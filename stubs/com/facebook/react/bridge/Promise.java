// Stand-in for React Native's com.facebook.react.bridge.Promise: the host's answer to one call
// of a @ReactMethod. Only the member UpgradeModule calls.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);
}
