/*
 * Lists the kinds of location-tracking events the app records, each constant carrying a numeric
 * code and a description string read through its getters. Codes are not contiguous and do not
 * follow declaration order, and ScheduleStart uses -1, so callers must go by getCode rather than
 * ordinal().
 */
package com.quavebex.corp.msc15.location;

public enum LocationEventType {
    SessionStart(1, "SessionStart"),
    Location(2, "Location"),
    SessionEnd(3, "SessionEnd"),
    Alert(4, "Alert"),
    GPSOff(6, "GPSOff"),
    DeviceOff(7, "DeviceOff"),
    GPSOn(10, "GPSOn"),
    DeviceOn(11, "DeviceOn"),
    UserStop(14, "UserStop"),
    UserRenew(15, "UserRenew"),
    SignalLost(16, "SignalLost"),
    WiFiOn(17, "WiFiOn"),
    WiFiOff(18, "WiFiOff"),
    DataOn(19, "DataOn"),
    DataOff(20, "DataOff"),
    ScheduleStart(-1, "ScheduleStart"),
    ScheduleEnd(21, "ScheduleEnd"),
    DatetimeAlter(22, "DatetimeAlter"),
    GoogleApiLoc(23, "GoogleApiLoc"),
    AppOn(25, "AppOn"),
    AppOff(26, "AppOff"),
    /**
     * The description differs from the constant name here and for DozeModeStart and
     * DozeModeFinish, so name() and getDescription() cannot be swapped for these constants.
     */
    MockLocation(27, "UbicacionFalsa"),
    PermissionGpsActive(28, "PermissionGpsActive"),
    PermissionGpsInactive(29, "PermissionGpsInactive"),
    GeoFenceAPI(30, "GeoFenceAPI"),
    GeoFenceDistance(31, "GeoFenceDistance"),
    PermissionPhoneEstateActive(32, "PermissionPhoneEstateActive"),
    PermissionPhoneEstateInactive(33, "PermissionPhoneEstateInactive"),
    PermissionStorageActive(34, "PermissionStorageActive"),
    PermissionStorageInactive(35, "PermissionStorageInactive"),
    PermissionDeviceAdminActive(36, "PermissionDeviceAdminActive"),
    PermissionDeviceAdminInactive(37, "PermissionDeviceAdminInactive"),
    BatteryOptimizationActive(38, "BatteryOptimizationActive"),
    BatteryOptimizationInactive(39, "BatteryOptimizationInactive"),
    BorrarDatosApp(40, "BorrarDatosApp"),
    DozeModeStart(41, "Iniciando Doze Mode"),
    DozeModeFinish(42, "Finalizando Doze Mode"),
    PermissionDeviceAdminServiceMSCActive(43, "PermissionDeviceAdminServiceMSCActive"),
    PermissionDeviceAdminServiceMSCInactive(44, "PermissionDeviceAdminServiceMSCInactive"),
    StandbyStart(45, "StandbyStart"),
    StandbyFinish(46, "StandbyFinish");

    /**
     * Both values are fixed at construction, so the pairing of code and constant never changes at
     * run time. Unlike GeoTimingSetting, this enum defines no lookup by code.
     */
    private final int code;
    private final String description;

    private LocationEventType (int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {

        return code;
    }

    public String getDescription() {
        return description;
    }
}
