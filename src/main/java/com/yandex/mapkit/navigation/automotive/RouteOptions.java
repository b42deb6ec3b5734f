/*
 * Holds two optional route-building settings, a starting azimuth and a route count, where null
 * means not set. Setters return this so calls can be chained, and serialize passes both fields
 * through an Archive.
 */
package com.yandex.mapkit.navigation.automotive;

import com.yandex.runtime.bindings.Archive;
import com.yandex.runtime.bindings.Serializable;

public final class RouteOptions implements Serializable {
    /**
    * The direction of the start of movement.
    * 
    * null - means not set
    */
    private Double initialAzimuth = null;
    /**
    * The max number of built routes.
    * 
    * null - means not set
    */
    private Integer routesCount = null;

    /**
     * Either argument may be null to leave that setting unset.
     */
    public RouteOptions(
        Double initialAzimuth,
        Integer routesCount)
    {
        this.initialAzimuth = initialAzimuth;
        this.routesCount = routesCount;
    }

    public RouteOptions()
    {
    }

    public Double getInitialAzimuth() {
        return initialAzimuth;
    }

    public RouteOptions setInitialAzimuth(Double value) {
        this.initialAzimuth = value;
        return this;
    }

    public Integer getRoutesCount() {
        return routesCount;
    }

    public RouteOptions setRoutesCount(Integer value) {
        this.routesCount = value;
        return this;
    }

    public void serialize(Archive archive) {
        // Fields go to the archive in a fixed order, azimuth then count, and each field is
        // replaced by whatever the archive returns.
        this.initialAzimuth = archive.add(this.initialAzimuth, true);
        this.routesCount = archive.add(this.routesCount, true);
    }
}
