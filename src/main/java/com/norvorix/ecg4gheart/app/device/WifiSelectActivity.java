/*
 * Lets the user pick a Wi-Fi network and returns its SSID to the calling screen. onCreate connects
 * a list adapter to the scanResults list, registers a receiver for scan-complete broadcasts, then
 * requests location and Wi-Fi permissions and starts a scan. When results arrive, the receiver
 * hides the progress view, drops blank and repeated SSIDs and refreshes the same list in place.
 * Tapping an entry checks the name length and the band, then finishes with the SSID as an extra.
 * The receiver is unregistered in onDestroy.
 */
package com.norvorix.ecg4gheart.app.device;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.view.ProgressView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.tbruyelle.rxpermissions3.RxPermissions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WifiSelectActivity extends FragmentActivity implements OnItemClickListener {

    private ProgressView progressView;
    private WifiListAdapter wifiListAdapter;
    private WifiManager wifiManager;
    /**
     * Created in onCreate and handed to the adapter. The receiver clears and refills this same
     * instance, so notifyDataSetChanged alone is enough for the adapter to show new results.
     */
    private List<ScanResult> scanResults;


    /**
     * Runs on the main thread for each scan-complete broadcast while it is registered, from
     * onCreate until onDestroy.
     */
    private final BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                progressView.setVisibility(View.GONE);
                // Reads the latest results the system has cached. An empty list clears the
                // displayed list.
                List<ScanResult> results = wifiManager.getScanResults();
                if (results != null) {
                    // 按信号强度升序排列，去重时同名网络保留信号最强的一条
                    Collections.sort(results, (o1, o2) -> Integer.compare(o1.level, o2.level));
                    scanResults.clear();
                    scanResults.addAll(excludingDuplicate(results));
                    wifiListAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_select);

        progressView = findViewById(R.id.progressView);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        scanResults = new ArrayList<>();

        wifiListAdapter = new WifiListAdapter(this, scanResults);
        recyclerView.setAdapter(wifiListAdapter);

        wifiListAdapter.setOnItemClickListener(this);

        IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // The receiver is registered before any scan is started, so an early result is not missed.
        // It must be balanced by unregisterReceiver in onDestroy.
        registerReceiver(wifiScanReceiver, intentFilter);

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions
                .request(Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_WIFI_STATE)
                .subscribe(aBoolean -> {
                    // The granted flag is not consulted. A scan is requested only if Wi-Fi is
                    // already on; otherwise no scan is started here and the list stays empty.
                    if (wifiManager.isWifiEnabled()) {
                        // false means the scan request was not accepted. The value is only printed
                        // and does not change the flow.
                        boolean isSuccess = wifiManager.startScan();
                        System.out.println(isSuccess);
                    }
                });
    }


    /**
     * Keeps one result per non-empty SSID. HashMap.put overwrites earlier entries, so the last
     * occurrence in input order wins, and after the ascending sort that is the strongest one. For
     * example, entries at -80 and -50 for the same SSID keep the -50 one. Results with an empty
     * SSID are skipped. The returned order follows HashMap iteration, not signal level.
     */
    private List<ScanResult> excludingDuplicate(List<ScanResult> results) {
        List<ScanResult> list = new ArrayList<>();
        HashMap<String, ScanResult> maps = new HashMap<String, ScanResult>();
        for (ScanResult result : results) {
            String ssid = result.SSID;
            if (TextUtils.isEmpty(ssid)) {
                continue;
            }
            maps.put(ssid, result);
        }

        for (Map.Entry<String, ScanResult> stringScanResultEntry : maps.entrySet()) {
            list.add(stringScanResultEntry.getValue());
        }

        return list;
    }


    @Override
    public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
        // Items come from scanResults, so the cast to ScanResult holds.
        ScanResult scanResult = (ScanResult) adapter.getItem(position);

        String ssid = scanResult.SSID;
        // SSIDs longer than 14 characters show a toast and the screen stays open. A 15-character
        // name is rejected; a 14-character name passes.
        if(ssid.length() > 14) {
            Toast.makeText(getApplicationContext(), "WiFi名字不能超过14位",Toast.LENGTH_SHORT).show();
            return;
        }
        // A frequency of 5000 MHz or more is treated as the 5 GHz band, which the base station
        // does not accept.
        if(scanResult.frequency >= 5000){
            Toast.makeText(getApplicationContext(), "底座不支持5G频段的网络" ,Toast.LENGTH_SHORT).show();
            return;
        }

        // The caller receives only the SSID, under the "ssid" extra, together with RESULT_OK.
        Intent intent = new Intent();
        intent.putExtra("ssid", ssid);
        setResult(Activity.RESULT_OK, intent);

        finish();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        wifiManager = null;
        // Unregisters the receiver registered in onCreate, which stops further broadcasts from
        // reaching this activity.
        unregisterReceiver(wifiScanReceiver);
    }
}
