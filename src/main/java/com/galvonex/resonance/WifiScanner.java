/*
 * Returns the BSSIDs of the access points in the Wi-Fi manager's most recent scan results, without
 * starting a new scan.
 */
package com.galvonex.resonance;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class WifiScanner {

    public static List<String> getMACs(Context context) {
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

        List<String> macs = new ArrayList<>();

        // With Wi-Fi off, or when no results are available, the list comes back empty rather than
        // null.
        if (!wifiManager.isWifiEnabled()) {
            Log.d(WifiScanner.class.getName(), "Wifi is disabled");

            return macs;
        }

        List<ScanResult> scanResults  = wifiManager.getScanResults();

        if(scanResults != null) {
            for (ScanResult scanResult : scanResults) {
                macs.add(scanResult.BSSID);
            }
        }

        return macs;
    }

}
