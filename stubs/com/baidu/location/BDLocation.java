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
        mLatitude = fix.getLatitude();
        mLongitude = fix.getLongitude();
        if (option.needAddress && Geocoder.isPresent()) {
            try {
                List<Address> found = new Geocoder(context).getFromLocation(mLatitude, mLongitude, 1);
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
