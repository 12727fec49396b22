// Stand-in for the Baidu location SDK (com.baidu.location), which is not served here:
// one fix, taken from an Android Location and, when asked, the Geocoder's address for it
// (the city code is the address's postal code: Android has no city codes).
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.util.List;

public class BDLocation {
    private final double mLatitude;
    private final double mLongitude;
    private String mAddrStr;
    private String mCity;
    private String mCityCode;

    BDLocation(Context context, Location fix, LocationClientOption option) {
        double lat = fix.getLatitude(), lon = fix.getLongitude();
        if (option.needAddress && Geocoder.isPresent()) {
            try {
                List<Address> found = new Geocoder(context).getFromLocation(lat, lon, 1);
                if (found != null && !found.isEmpty()) {
                    Address a = found.get(0);
                    mAddrStr = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null;
                    mCity = a.getLocality();
                    mCityCode = a.getPostalCode();
                }
            } catch (Exception e) {
                // no address for this fix
            }
        }
        if ("gcj02".equalsIgnoreCase(option.coorType) && lon > 72.004 && lon < 137.8347 && lat > 0.8293 && lat < 55.8271) {
            // WGS-84 to GCJ-02, the published offset formula; it applies inside China only
            double x = lon - 105.0, y = lat - 35.0, pi = Math.PI;
            double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                    + (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0
                    + (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0
                    + (160.0 * Math.sin(y / 12.0 * pi) + 320.0 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
            double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                    + (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0
                    + (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0
                    + (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0 * pi)) * 2.0 / 3.0;
            double a = 6378245.0, ee = 0.00669342162296594323, radLat = lat / 180.0 * pi;
            double magic = 1 - ee * Math.sin(radLat) * Math.sin(radLat), sqrtMagic = Math.sqrt(magic);
            lat += dLat * 180.0 / (a * (1 - ee) / (magic * sqrtMagic) * pi);
            lon += dLon * 180.0 / (a / sqrtMagic * Math.cos(radLat) * pi);
        }
        mLatitude = lat;
        mLongitude = lon;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getAddrStr() {
        return mAddrStr;
    }

    public String getCity() {
        return mCity;
    }

    public String getCityCode() {
        return mCityCode;
    }
}
