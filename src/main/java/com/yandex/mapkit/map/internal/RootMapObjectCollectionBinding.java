/*
 * Adds a native getter and setter for the conflict resolution mode to the map object collection
 * binding, both acting on the wrapped native object.
 */
package com.yandex.mapkit.map.internal;

public class RootMapObjectCollectionBinding extends com.yandex.mapkit.map.internal.MapObjectCollectionBinding implements com.yandex.mapkit.map.RootMapObjectCollection {
    protected RootMapObjectCollectionBinding(com.yandex.runtime.NativeObject nativeObject) {
        super(nativeObject);
    }

    public native void setConflictResolutionMode(com.yandex.mapkit.ConflictResolutionMode mode);

    public native com.yandex.mapkit.ConflictResolutionMode getConflictResolutionMode();

}
