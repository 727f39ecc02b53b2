/*
 * Chooses a location to report and records location events, combining Android's LocationManager,
 * the app's coordinate store and the date helpers in AppComponents.dates. getLocationInfo calls
 * getLatestLocation, which merges today's stored location with getLastKnownLocation's GPS/network
 * fix. Each pair of candidates is settled by pickBetterLocation. sendLocationEvent uses that
 * snapshot to decide between writing a plain event row or a full coordinate row. Other methods
 * start or stop the location service, build Location objects, reverse-geocode coordinates and test
 * a point against a geofence polygon. Several methods cast the given Context to appPedidos.
 */
package com.quavebex.corp.msc15.helpers;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.quavebex.common.exceptions.BusinessSystemException;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.location.LocationEventType;
import com.quavebex.corp.msc15.location.Logistica.srvLocation;
import com.quavebex.corp.msc15.location.geofence.GeoFence;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.util.MscUtils;

import app.records.LocationSnapshot;

import org.osmdroid.util.GeoPoint;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationUtils {
  /**
   * getProviders(true) returns only enabled providers, so the array is empty when location is
   * switched off.
   */
  public String[] getLocationProviders(Context ctx) throws BusinessSystemException {
    if (ctx == null) {
      throw new BusinessSystemException("Ocurrió un error interno técnico al obtener el servicio de ubicación");
    }
    LocationManager mlocManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
    if (mlocManager == null) {
      throw new BusinessSystemException("Ocurrió un error al obtener el administrador de ubicación");
    }
    String[] providers;
    try {
      List<String> listOfNames = mlocManager.getProviders(true);
      providers = listOfNames.toArray(new String[listOfNames.size()]);
    } catch (Exception ex) {
      Timber.e(ex);
      throw new BusinessSystemException("Ocurrió un error interno técnico al obtener los proveedores de ubicación");
    }
    return providers;
  }

  public boolean isLocationEnabled(Context ctx) throws BusinessSystemException {
    if (ctx == null) {
      throw new BusinessSystemException("Ocurrió un error interno técnico al obtener el servicio de ubicación");
    }
    LocationManager mlocManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
    if (mlocManager == null) {
      throw new BusinessSystemException("Ocurrió un error al obtener el administrador de ubicación");
    }
    int locationMode;
    boolean isActive = false;
    // Reads the secure LOCATION_MODE setting, treating a missing value as off. Older platform
    // versions are rejected with an exception rather than answered.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      locationMode = Settings.Secure.getInt(ctx.getContentResolver(),
          Settings.Secure.LOCATION_MODE,
          Settings.Secure.LOCATION_MODE_OFF);
      if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
        isActive = true;
      }
    } else {
      throw new BusinessSystemException("Versión de sistema no soportada para obtener administrador de ubicación");
    }
    return isActive;
  }

  public void startLocationService(Context ctx) {
    // Starts srvLocation only when it isn't already running, so repeated calls don't issue another
    // start.
    if (MscUtils.getServiceStatus(srvLocation.class, ctx).equals(MscUtils.ServiceStatus.NOT_RUNNING)) {
      Intent intent = new Intent(ctx, srvLocation.class);
      AppComponents.device.startService(ctx, intent, true);
    }
  }

  public void stopLocationService(Context ctx) {
    // Requests the stop by broadcasting the "endSrvlocation" action rather than calling
    // stopService. Whatever receives that action does the stopping.
    Intent intent = new Intent("endSrvlocation");
    ctx.sendBroadcast(intent);
  }

  /**
   * Reads each provider's cached fix only if that provider is enabled, and combines two fixes with
   * pickBetterLocation. The chosen fix is returned only if its calendar day equals today's
   * (daysBetween == 0); otherwise the result is null. If an exception occurs, the fix chosen so
   * far is returned without the day check.
   */
  public Location getLastKnownLocation(appPedidos context) {
    appPedidos.currentMethod = "funciones.fnGetUltCoordenadas_V2()";
    Location lastKnownLocation = null;
    LocationManager mlocManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    Location location = null;
    try {
      Location locationGps = null;
      if (mlocManager != null && mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        locationGps = mlocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
      }
      Location locationNetwork = null;
      if (mlocManager != null && mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        locationNetwork = mlocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
      }
      if (locationGps != null) {
        Timber.w("srvLocation - fnGetCoordenadasCacheDia -> locationGps = %s", locationGps.toString());
      }
      if (locationNetwork != null) {
        Timber.w("srvLocation - fnGetCoordenadasCacheDia -> locationN = %s", locationNetwork.toString());
      }
      if (locationGps != null && locationNetwork != null) {
        lastKnownLocation = pickBetterLocation(locationGps, locationNetwork);
      } else if (locationGps != null) {
        lastKnownLocation = locationGps;
      } else if (locationNetwork != null) {
        lastKnownLocation = locationNetwork;
      }
      if (lastKnownLocation == null) {
        return location;
      }
      String localDate = AppComponents.dates.getLocalDate();
      String locationDate = AppComponents.dates.normalizeDate(AppComponents.dates.formatTimeMillis(lastKnownLocation.getTime(), "yyyy-MM-dd"));
      int daysBetween = AppComponents.dates.daysBetween(locationDate, localDate);
      if (daysBetween == 0) {
        location = lastKnownLocation;
      }
    } catch (SecurityException ex) {
      location = lastKnownLocation;
      Timber.e(ex);
    } catch (Exception ex) {
      location = lastKnownLocation;
      Timber.e(ex);
    }
    return location;
  }

  /**
   * By default the newer fix wins. When both fixes are from today, accuracy decides instead. The
   * accuracy value is a radius in metres, where 0 means none is known, so a known value beats 0,
   * the smaller value wins, and a tie goes to the first argument. getLatestLocation passes the
   * stored location as the first argument, so it is not always a GPS fix.
   */
  private Location pickBetterLocation(Location locationGps, Location locationNetwork) {
    String localDate = AppComponents.dates.getLocalDate();
    String tmpDateGps = AppComponents.dates.formatTimeMillis(locationGps.getTime(), "yyyy-MM-dd");
    String tmpDateNetwork = AppComponents.dates.formatTimeMillis(locationNetwork.getTime(), "yyyy-MM-dd");
    String locationGpsDB = AppComponents.dates.normalizeDate(tmpDateGps);
    String locationNetworkDB = AppComponents.dates.normalizeDate(tmpDateNetwork);
    int dayDiffGps = AppComponents.dates.daysBetween(locationGpsDB, localDate);
    int dayDiffNetwork = AppComponents.dates.daysBetween(locationNetworkDB, localDate);
    boolean coordinatesFromSameDay = dayDiffGps == 0 && dayDiffNetwork == 0;
    boolean networkCoordsAreNewer = false;
    if (locationGps.getTime() < locationNetwork.getTime()) {
      networkCoordsAreNewer = true;
    }
    boolean chooseNetwork = networkCoordsAreNewer;
    // Choose differently from the most recent point
    if (coordinatesFromSameDay) {
      // Choose between accuracy
      boolean networkIsMoreAccurate = false;
      if (locationNetwork.getAccuracy() != 0f && locationGps.getAccuracy() == 0f) {
        networkIsMoreAccurate = true;
      } else if (locationGps.getAccuracy() != 0f && locationNetwork.getAccuracy() == 0f) {
        networkIsMoreAccurate = false;
      } else if (locationGps.getAccuracy() <= locationNetwork.getAccuracy()) {
        networkIsMoreAccurate = false;
      } else {
        networkIsMoreAccurate = true;
      }
      chooseNetwork = networkIsMoreAccurate;
      // Choose for information
      if (locationGps.hasSpeed() && locationGps.hasBearing() && locationGps.hasAltitude()
          && (!networkIsMoreAccurate || !networkCoordsAreNewer)) {
        chooseNetwork = false;
      } else if (locationNetwork.hasSpeed() && locationNetwork.hasBearing() && locationNetwork.hasAltitude()
          && (networkIsMoreAccurate || networkCoordsAreNewer)) {
        chooseNetwork = true;
      }
    }
    return chooseNetwork ? locationNetwork : locationGps;
  }

  /**
   * Merges the coordinate store's last location for today with the device's cached fix. When
   * nothing is stored for today but a cached fix exists, the extras are set to HaveLocations=false
   * plus the provider name, marking the result as coming only from the device cache. Errors are
   * logged and yield null.
   */
  public Location getLatestLocation(appPedidos context) {
    appPedidos.currentMethod = "funciones.fnGetUltCoordenadas_V2()";
    Location location = null;
    try{
      Location locationF = context.getCoordinateStore().getLastLocationToday(context.getCurrentUser().getId());
      if (locationF != null) {
        Timber.i("fnGetUltCoordenadas_V2: locationF: %s", locationF.toString());
      }
      Location locationCache = getLastKnownLocation(context);
      if (locationCache != null) {
        Timber.i("fnGetUltCoordenadas_V2: locationCache: %s", locationCache.toString());
      }
      if (locationF != null && locationCache != null) {
        location = pickBetterLocation(locationF,locationCache);
      } else if (locationF != null) {
        location = locationF;
      } else if (locationCache != null) {
        location = locationCache;
      }
      if (locationF == null && location != null) {
        Bundle bundle = new Bundle();
        //add data to bundle
        bundle.putBoolean("HaveLocations", false);
        bundle.putString("Provider", location.getProvider());
        // Inserta el bundle en el objeto location
        location.setExtras(bundle);
      }
    } catch (Exception ex) {
      Timber.e(ex);
    }
    return location;
  }

  public LocationSnapshot getLocationInfo(Context context) {
    appPedidos app = (appPedidos) context.getApplicationContext();
    // If the Geolocalizacion module isn't in the user's menu, the method returns a snapshot with
    // empty latitude and longitude without querying location at all.
    if (!app.getOrderDatabase().getMenuModules(app.getPackageId()).contains(Section.Geolocalizacion)) {
      LocationSnapshot ret = new LocationSnapshot();
      ret.setLatitude("");
      ret.setLongitude("");
      return ret;
    }
    appPedidos.currentMethod = "funciones.fnGetUltCoordenadas()";
    LocationSnapshot ret;
    try {
      Location location = getLatestLocation((appPedidos) context.getApplicationContext());
      ret = new LocationSnapshot(location);
      if (location != null) {
        Timber.i("fnGetUltCoordenadas: coordenada obtenida ->%s", location.getProvider());
      } else {
        Timber.i("fnGetUltCoordenadas: coordenada 0.0");
      }
    }
    catch (Exception e) {
      Timber.e(e);
      // An error produces a snapshot built from null, the same thing that happens when no location
      // is found.
      ret = new LocationSnapshot(null);
    }

    return ret;
  }

  public String getSessionToken(Context ctx) {
    // The cast requires the application object itself, not an activity context.
    appPedidos app = (appPedidos) ctx;
    return app.getCurrentUser().getPhone();
  }

  public void sendLocationEvent(Context ctx, LocationEventType eventType, String allInOne) {
    try  {
      appPedidos app = (appPedidos) ctx.getApplicationContext();
      LocationSnapshot locationSnapshot = getLocationInfo(app);
      // Event types GPSOn, DeviceOn and AppOn, and any call without coordinates, write an event
      // row with no position. Every other event writes a full coordinate row that includes device
      // and app details.
      if (locationSnapshot.isEmpty() || eventType == LocationEventType.GPSOn || eventType == LocationEventType.DeviceOn || eventType == LocationEventType.AppOn) {
        app.getCoordinateStore().insertEvent(app.getCurrentUser().getId(),
            eventType,
            AppComponents.device.getBatteryLevel(app),
            0,
            1,
            100,
            AppComponents.dates.getLocalDateTime(),
            allInOne);
      } else {
        app.getCoordinateStore().insertCoordinateDirect(app.getCurrentUser().getId(),
            locationSnapshot.getLatitude(),
            locationSnapshot.getLongitude(),
            locationSnapshot.getAltitude(),
            locationSnapshot.getBearing(),
            locationSnapshot.getAccuracy(),
            eventType.getCode(),
            AppComponents.dates.getLocalDateTime(),
            locationSnapshot.getSpeed(),
            AppComponents.device.getBatteryLevel(app),
            0,
            1,
            100,
            allInOne,
            AppComponents.device.getAppVersion(app),
            AppComponents.device.getAndroidVersion(),
            AppComponents.device.getBrand(),
            AppComponents.device.getModel());
      }
      // Copies the stored last location into the last coordinates. Exceptions are logged below.
      Location location = app.getCoordinateStore().getLastLocationToday(app.getCurrentUser().getId());
      if (location != null) {
        app.getCoordinateStore().registerPendingEvents(app.getCurrentUser().getId(),
            String.valueOf(location.getLatitude()),
            String.valueOf(location.getLongitude()),
            String.valueOf(location.getAltitude()),
            String.valueOf(location.getBearing()),
            String.valueOf(location.getAccuracy()),
            String.valueOf(location.getSpeed()));
      }
    } catch (Exception e) {
      Timber.e(e);
      // After logging, the error reporter is reset, so a failure here doesn't leave it holding
      // this error.
      AppComponents.errorReporter.reset();
    }
  }

  /**
   * Keeps the geofence order, which matters because isPointInPolygon treats consecutive points as
   * edges. An empty input gives an empty list.
   */
  public List<GeoPoint> toGeofencePoints(List<GeoFence> geoFences) {
    List<GeoPoint> geoFences2 = new ArrayList<>();
    for (GeoFence s : geoFences) {
      geoFences2.add(new GeoPoint(s.getLatitude(), s.getLongitude()));
    }
    return geoFences2;
  }

  /**
   * Ray casting: a ray is cast from the point toward increasing longitude, and the result flips
   * for each edge it crosses, so an odd count means inside. Starting j at n-1 pairs the last
   * vertex with the first, which closes the polygon. An empty list returns false.
   */
  public boolean isPointInPolygon(double latitude, double longitude, List<GeoPoint> polygon) {
    final GeoPoint pointToCheck = new GeoPoint(latitude, longitude);
    boolean result = false;
    int n = polygon.size();
    for (int i=0, j=n-1; i<n; j=i++) {
      GeoPoint p0 = polygon.get(i);
      GeoPoint p1 = polygon.get(j >= n ? 0: j);
      // Here p1_x and p1_y hold the test point, while p0 and v1 are the edge's endpoints, ordered
      // so that p0 is the lower one.
      double p1_x = pointToCheck.getLongitude();
      double p1_y = pointToCheck.getLatitude();
      double p0_x = p0.getLongitude();
      double p0_y = p0.getLatitude();
      double v1_x = p1.getLongitude();
      double v1_y = p1.getLatitude();
      // Swap args if segment is decending
      if (p0_y > v1_y) {
        double tmp = p0_x;
        p0_x = v1_x;
        v1_x = tmp;
        tmp = p0_y;
        p0_y = v1_y;
        v1_y = tmp;
      }
      // Ray-casting evaluation
      boolean b;
      // Negative longitudes are shifted by 360 so that a polygon crossing the ±180° meridian stays
      // contiguous. For example, -179 becomes 181, next to 179.
      if (p1_x < 0.0) {
        p1_x += 360.0;
      }
      if (p0_x < 0.0) {
        p0_x += 360.0;
      }
      if (v1_x < 0.0) {
        v1_x += 360.0;
      }
      // Nudging the point off a vertex's latitude stops a vertex shared by two edges from being
      // counted twice.
      if (p1_y == p0_y || p1_y == v1_y) {
        p1_y += .00000001d;
      }
      if (p1_y > v1_y || p1_y < p0_y || p1_x > Math.max(p0_x, v1_x)){
        b = false;
      } else {
        if (p1_x < Math.min(p0_x, v1_x)) {
          b = true;
        } else {
          // Compares the slope from the lower endpoint to the point with the edge's own slope to
          // decide which side the point is on. Vertical segments use Float.MAX_VALUE as their
          // slope.
          double r1 = 0.0, r2 = 0.0;
          if (p0_x != v1_x) {
            r1 = (v1_y - p0_y) / (double)(v1_x - p0_x);
          } else {
            r1 = Float.MAX_VALUE;
          }
          if (p0_x != p1_x) {
            r2 = (p1_y - p0_y) / (double)(p1_x - p0_x);
          } else {
            r2 = Float.MAX_VALUE;
          }
          b = r2 >= r1;
        }
      }
      if (b)
        result = !result;
    }
    return result;
  }


  public Location createLocation(double latitude, double longitude) {
    final  String provider = "newLocation";
    Location location = new Location(provider);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    // An accuracy of 0 counts as "unknown" in pickBetterLocation, so a location built here loses
    // an accuracy comparison to any fix that reports one.
    location.setAccuracy(0.0f);
    return  location;
  }

  public Location createLocationWithAccuracy(double latitude, double longitude, float accuracy) {
    final  String provider = "newLocation";
    Location location = new Location(provider);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    location.setAccuracy(accuracy);
    return  location;
  }

  public String getAddressFromCoordinates(Context ctx, double latitude, double longitude) {
    String result = "";
    try {
      Geocoder gcd = new Geocoder(ctx, Locale.getDefault());
      // Asks for at most one match and returns its first address line. Any failure, including no
      // geocoder backend or no network, returns "".
      List<Address> addresses = gcd.getFromLocation(latitude, longitude, 1);
      if (addresses.size() > 0) {
        result = addresses.get(0).getAddressLine(0);
      }
    }
    catch (Exception ex) {
      result = "";
    }
    return  result;
  }
}
