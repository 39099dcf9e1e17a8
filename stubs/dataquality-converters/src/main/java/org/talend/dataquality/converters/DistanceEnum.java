// Stand-in for the maker's data-quality converters enum DistanceEnum: distance units with their size in meters.
package org.talend.dataquality.converters;

public enum DistanceEnum {
    MILLIMETER(0.001),
    CENTIMETER(0.01),
    DECIMETER(0.1),
    METER(1),
    DEKAMETER(10),
    HECTOMETER(100),
    KILOMETER(1000),
    INCH(0.0254),
    FOOT(0.3048),
    YARD(0.9144),
    MILE(1609.344),
    NAUTICAL_MILE(1852),
    LIGHT_YEAR(9.4607304725808E15);

    private final double meters;

    DistanceEnum(final double meters) {
        this.meters = meters;
    }

    public double getMeters() {
        return meters;
    }
}
