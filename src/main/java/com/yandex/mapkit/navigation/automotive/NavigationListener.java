package com.yandex.mapkit.navigation.automotive;

import com.yandex.mapkit.RequestPoint;
import com.yandex.mapkit.directions.driving.DrivingRoute;

import java.util.List;

/**
* Listener for events during guidance.
*/
public interface NavigationListener {
    /**
    * This method is called when navigation starts a routes requests.
    * 
    * @param requestPoints The points for which routes are requested
    */
    void onRoutesRequested(List<RequestPoint> requestPoints);

    /**
    * This method is called when the request for routes fails.
    * 
    * @param error The error that happened
    */
    void onRoutesRequestError(com.yandex.runtime.Error error);

    /**
    * This method is called when navigation is resetting routes.
    */
    void onResetRoutes();

    /**
    * This method is called when navigation build the routes.
    */
    void onRoutesBuilt();

    /**
    * This method is called when alternatives is requested.
    * 
    * @param route Take routes from it
    */
    void onAlternativesRequested(DrivingRoute route);

    /**
    * This method is called when map matching started.
    */
    void onMatchRouteResolvingRequested();

    /**
    * This method is called when uri resolving requested.
    * 
    * @param uri The uri needed to resolve.
    */
    void onUriResolvingRequested(String uri);

}
