package data;

/**
 * A place shown on the map page of a location push.
 */
public class MapLocation {
    /**
     * Both stay 0 and title stays null when DbAdapter finds no row for the key.
     */
    public double latitude;
    public double longitude;
    public String title;
}
