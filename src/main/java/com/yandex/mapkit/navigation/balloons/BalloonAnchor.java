/*
 * Holds a balloon anchor as a vertical and a horizontal position. The two-argument constructor
 * rejects null for either part. The empty constructor leaves both null so that serialize can fill
 * them when an archive is read.
 */
package com.yandex.mapkit.navigation.balloons;

import com.yandex.runtime.bindings.Archive;
import com.yandex.runtime.bindings.Serializable;

public class BalloonAnchor implements Serializable {
    public BalloonAnchor(
        VerticalPosition vertical,
        HorizontalPosition horizontal)
    {
        if (vertical == null) {
            throw new IllegalArgumentException("Required field \"vertical\" cannot be null");
        }
        if (horizontal == null) {
            throw new IllegalArgumentException("Required field \"horizontal\" cannot be null");
        }
        this.vertical = vertical;
        this.horizontal = horizontal;
    }

    public BalloonAnchor() {
    }

    public VerticalPosition getVertical() {
        return vertical;
    }

    public HorizontalPosition getHorizontal() {
        return horizontal;
    }

    @Override
    public void serialize(Archive archive) {
        // The field takes the value that archive.add returns, so the same call sends the value out
        // when writing and stores the value read back when reading.
        vertical = archive.add(vertical, false, VerticalPosition.class);
        horizontal = archive.add(horizontal, false, HorizontalPosition.class);
    }

    private VerticalPosition vertical;
    private HorizontalPosition horizontal;
}
