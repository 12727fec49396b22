// Stand-in for the Baidu location SDK (com.baidu.location), which is not served here:
// the options of a LocationClient.
package com.baidu.location;

import android.location.Criteria;

public class LocationClientOption {
    /** How a fix is chosen: the Criteria accuracy of the provider asked. */
    public enum LocationMode {
        Hight_Accuracy(Criteria.ACCURACY_FINE);

        final int accuracy;

        LocationMode(int accuracy) {
            this.accuracy = accuracy;
        }
    }

    LocationMode mode = LocationMode.Hight_Accuracy;
    String coorType = "wgs84";
    boolean needAddress;
    int scanSpan;

    public void setLocationMode(LocationMode mode) {
        this.mode = mode;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    /** With true each fix carries the address, city and city code the Geocoder finds. */
    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    /** Milliseconds between fixes; below 1000 only one fix is given. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
