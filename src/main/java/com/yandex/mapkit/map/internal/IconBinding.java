/*
 * Exposes an icon's image, view and style operations as native methods on a binding that wraps the
 * native object handed to its superclass. The class keeps no Java state of its own, so every call
 * here goes straight to native code.
 */
package com.yandex.mapkit.map.internal;

public class IconBinding extends com.yandex.mapkit.map.internal.PlacemarkPresentationBinding implements com.yandex.mapkit.map.Icon {
    /**
     * Protected, so instances are made from an existing native object by subclasses or code in
     * this package.
     */
    protected IconBinding(com.yandex.runtime.NativeObject nativeObject) {
        super(nativeObject);
    }

    public native void setImage(com.yandex.runtime.image.ImageProvider image);

    public native void setImage(com.yandex.runtime.image.ImageProvider image, com.yandex.mapkit.map.IconStyle globalStyle);

    /**
     * Widest image overload: the image, an icon style and a callback all pass to native code in
     * one call.
     */
    public native void setImage(com.yandex.runtime.image.ImageProvider image, com.yandex.mapkit.map.IconStyle globalStyle, com.yandex.mapkit.map.Callback callback);

    public native void setView(com.yandex.runtime.ui_view.ViewProvider view);

    public native void setView(com.yandex.runtime.ui_view.ViewProvider view, com.yandex.mapkit.map.IconStyle globalStyle);

    public native void setView(com.yandex.runtime.ui_view.ViewProvider view, com.yandex.mapkit.map.IconStyle globalStyle, com.yandex.mapkit.map.Callback callback);

    public native void setStyle(com.yandex.mapkit.map.IconStyle style);

    public native com.yandex.mapkit.map.IconStyle getStyle();

}
