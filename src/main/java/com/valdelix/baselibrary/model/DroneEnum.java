/*
 * Maps device identifier strings to constants. Each string is "drone" followed by the constant's
 * number in lowercase hexadecimal, e.g. drone26 maps to "drone1a" and drone16 to "drone10".
 * no_drone is the fallback for strings that match nothing.
 */
package com.valdelix.baselibrary.model;

public enum DroneEnum {
    no_drone("no_drone"),
    drone1("drone1"),
    drone2("drone2"),
    drone3("drone3"),
    drone4("drone4"),
    drone5("drone5"),
    drone6("drone6"),
    drone7("drone7"),
    drone8("drone8"),
    drone9("drone9"),
    drone10("dronea"),
    drone11("droneb"),
    drone12("dronec"),
    drone13("droned"),
    drone14("dronee"),
    drone15("dronef"),
    drone16("drone10"),
    drone17("drone11"),
    drone18("drone12"),
    drone19("drone13"),
    drone20("drone14"),
    drone21("drone15"),
    drone22("drone16"),
    drone23("drone17"),
    drone24("drone18"),
    drone25("drone19"),
    drone26("drone1a"),
    drone27("drone1b"),
    drone28("drone1c"),
    drone29("drone1d"),
    drone30("drone1e"),
    drone31("drone1f"),
    drone32("drone20"),
    drone33("drone21"),
    drone34("drone22"),
    drone35("drone23"),
    drone36("drone24"),
    drone37("drone25"),
    drone38("drone26"),
    drone39("drone27"),
    drone40("drone28"),
    drone41("drone29"),
    drone42("drone2a"),
    drone43("drone2b"),
    drone44("drone2c"),
    drone45("drone2d"),
    drone46("drone2e"),
    drone47("drone2f"),
    drone48("drone30"),
    drone49("drone31"),
    /**
     * Numbering jumps from 49 to 103; 103 is 0x67, giving "drone67".
     */
    drone103("drone67"),
    drone104("drone68"),
    drone105("drone69");

    private String drone;

    DroneEnum(String drone) {
        this.drone = drone;
    }

    public String getDrone() {
        return drone;
    }

    public static DroneEnum valueByString(String value) {
        // Any value containing "drone1c" is cut down to exactly "drone1c", so "xdrone1cy" resolves
        // to drone28. All other values need an exact match. A null value throws
        // NullPointerException here.
        if (value.contains("drone1c")) {
            value = "drone1c";
        }
        for (DroneEnum droneEnum : DroneEnum.values()) {
            if (value.equals(droneEnum.getDrone())) {
                return droneEnum;
            }
        }
        // Unmatched strings return no_drone, never null.
        return no_drone;
    }
}
