/*
 * Java side of a jam style: the validity check and the color and gradient length setters are
 * native methods, and the constructor only keeps the native object handle they work with.
 */
package com.yandex.mapkit.navigation.automotive.layer.styling.internal;

import com.yandex.mapkit.navigation.JamTypeColor;
import com.yandex.mapkit.navigation.automotive.layer.styling.JamStyle;
import com.yandex.runtime.NativeObject;

import java.util.List;

public class JamStyleBinding implements JamStyle {
    protected JamStyleBinding(final NativeObject nativeObject) {
        this.nativeObject = nativeObject;
    }

    @Override
    public native boolean isValid();

    @Override
    public native void setColors(List<JamTypeColor> colors_);

    @Override
    public native void setGradientLength(float gradientLength_);

    private final NativeObject nativeObject;
}
