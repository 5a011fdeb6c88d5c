/*
 * Value holder for a location visit: latitude, longitude, an integer distance and a visit time
 * stored as a long, plus the WebBridge that created it. Only getters are exposed, and
 * serialization that honours transient leaves the bridge out.
 */
package co.kr.garrera.android;

public final class LocationVisitParams {
    final transient WebBridge webAppInterface;
    private final double lat;
    private final double lon;
    private final int distance;
    private final long visitDateTime;

    public LocationVisitParams(WebBridge webAppInterface, double lat, double lon, int distance, long visitDateTime) {
        this.webAppInterface = webAppInterface;
        this.lat = lat;
        this.lon = lon;
        this.distance = distance;
        this.visitDateTime = visitDateTime;
    }

    public final double getLat() {
        return this.lat;
    }

    public final double getLon() {
        return this.lon;
    }

    public final int getDistance() {
        return this.distance;
    }

    public final long getVisitDateTime() {
        return this.visitDateTime;
    }
}
