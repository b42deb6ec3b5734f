/*
 * Keeps a list of points both as a Java list and as a native object. The public constructor builds
 * the native object from the list at once. The private constructor starts from an existing native
 * object and fetches the list only on first use. Reading from an archive restores the list and
 * then rebuilds the native object, while writing goes through getPoints.
 */
package com.yandex.mapkit.styling;

import android.graphics.PointF;

import com.yandex.runtime.NativeObject;
import com.yandex.runtime.bindings.Archive;
import com.yandex.runtime.bindings.PointHandler;
import com.yandex.runtime.bindings.Serializable;

import java.util.List;

public class LinearZoomFunctionPoints implements Serializable {
    public LinearZoomFunctionPoints(List<PointF> points) {
        if (points == null) {
            throw new IllegalArgumentException("Required field \"points\" cannot be null");
        }
        nativeObject = init(points);
        this.points = points;
        points__is_initialized = true;
    }

    public LinearZoomFunctionPoints() {
        this.points = null;
        points__is_initialized = false;
    }

    private LinearZoomFunctionPoints(NativeObject nativeObject) {
        this.nativeObject = nativeObject;
        this.points = null;
        points__is_initialized = false;
    }

    /**
     * Synchronized so that the one-time native fetch and the flag update happen together. Later
     * calls return the cached list without going back to native code.
     */
    public synchronized List<PointF> getPoints() {
        if (!points__is_initialized) {
            points = getPoints__Native();
            points__is_initialized = true;
        }
        return points;
    }

    @Override
    public void serialize(Archive archive) {
        if (archive.isReader()) {
            points = archive.add(points, false, new PointHandler());
            points__is_initialized = true;
            nativeObject = init(points);
        } else {
            // Calls getPoints instead of reading the field, so an object made from a native handle
            // writes its fetched points and not null.
            archive.add(getPoints(), false, new PointHandler());
        }
    }

    native private NativeObject init(List<PointF> points);

    public static String getNativeName() {
        return "yandex::maps::mapkit::styling::LinearZoomFunctionPoints";
    }

    native private List<PointF> getPoints__Native();

    private NativeObject nativeObject;
    private List<PointF> points;
    private boolean points__is_initialized = false;
}
