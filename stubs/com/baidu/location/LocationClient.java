// Stand-in for the Baidu location SDK (com.baidu.location), which is not served here:
// it hands on to Android's LocationManager: start delivers the current fix (the last known
// location of the best enabled provider for the option's mode) at once, then one every scan
// span, to the registered listeners, on a timer thread of its own; stop ends it.
package com.baidu.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LocationClient {
    private final Context mContext;
    private final List<BDLocationListener> mListeners = new CopyOnWriteArrayList<>();
    private LocationClientOption mOption = new LocationClientOption();
    private ScheduledExecutorService mTimer;

    public LocationClient(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    public synchronized void start() {
        stop();
        mTimer = Executors.newSingleThreadScheduledExecutor();
        if (mOption.scanSpan >= 1000) {
            mTimer.scheduleAtFixedRate(this::deliver, 0, mOption.scanSpan, TimeUnit.MILLISECONDS);
        } else {
            mTimer.execute(this::deliver);
        }
    }

    public synchronized void stop() {
        if (mTimer != null) {
            mTimer.shutdownNow();
            mTimer = null;
        }
    }

    private void deliver() {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(mOption.mode.accuracy);
        Location fix;
        try {
            String provider = manager.getBestProvider(criteria, true);
            fix = provider == null ? null : manager.getLastKnownLocation(provider);
        } catch (SecurityException e) {
            fix = null; // no location permission
        }
        if (fix == null) {
            return;
        }
        BDLocation location = new BDLocation(mContext, fix, mOption);
        for (BDLocationListener listener : mListeners) {
            listener.onReceiveLocation(location);
        }
    }
}
