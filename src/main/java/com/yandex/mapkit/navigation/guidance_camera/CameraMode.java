/*
 * Lists the four camera modes: following, free, overview and indoor.
 */
package com.yandex.mapkit.navigation.guidance_camera;

public enum CameraMode {
    FOLLOWING,
    FREE,
    OVERVIEW,
    INDOOR;
}
