/*
 * Hosts the game activity, answers location requests that script code sends over JsbBridge, and
 * passes each lifecycle callback on to SDKWrapper. A "getLocationPermission" message only prompts
 * for permission. A "getLocation" message first reads the last known fix, trying GPS before
 * network. If neither has one but a provider is on, it registers a one-shot listener with a 10
 * second timeout. Results go back to script as a "location" JSON string or as a "locationError"
 * event with no payload. The locationListener field holds the single pending real-time request,
 * and the timeout uses that field to see whether the request is still open.
 */
package com.cocos.game;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import com.cocos.lib.CocosActivity;
import com.cocos.lib.JsbBridge;
import com.cocos.service.SDKWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity extends CocosActivity {
    /**
     * Code passed to requestPermissions; onRequestPermissionsResult reacts only to results
     * carrying this value.
     */
    private static final int LOCATION_REQUEST_CODE = 1000;
    private LocationManager locationManager;
    /**
     * Listener of the one pending real-time request, or null when none is pending;
     * stopLocationUpdates sets it back to null once removal succeeds.
     */
    private LocationListener locationListener;
    /**
     * Bound to the main looper and created in onCreate, so nothing that posts to it may run before
     * onCreate.
     */
    private Handler mainHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        // 初始化主线程Handler
        mainHandler = new Handler(Looper.getMainLooper());
        
        // 设置JS消息处理
        JsbBridge.setCallback((message, args) -> {
            Log.d("CocosActivity", "收到JS消息: " + message);
            handleMessage(message, args);
        });
        
        // 初始化SDK
        SDKWrapper.shared().init(this);
    }

    /**
     * Dispatch is by exact string match, and any other message, null included, is dropped without
     * a reply.
     */
    private void handleMessage(String message, String args) {
        if ("getLocationPermission".equals(message)) {
            getLocationPermission();
        } else if ("getLocation".equals(message)) {
            getLocation();
        }
    }

    /**
     * On API levels below 23 hasLocationPermission returns true, so nothing is requested. A grant
     * sends no reply, so script must send "getLocation" again afterwards.
     */
    private void getLocationPermission() {
        if (!hasLocationPermission()) {
            Log.d("CocosActivity", "没有位置权限，请求权限");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Fine and coarse are requested together, but hasLocationPermission checks only
                // fine, so granting coarse alone still counts as missing.
                requestPermissions(new String[]{
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION
                }, LOCATION_REQUEST_CODE);
            }
        }
    }

    /**
     * Never prompts; without fine permission it replies with an error at once, so script must have
     * called "getLocationPermission" first.
     */
    private void getLocation() {
        Log.d("CocosActivity", "开始获取位置");
        
        // 首先检查权限
        if (!hasLocationPermission()) {
            sendLocationError();
            Log.d("CocosActivity", "没有位置权限，通知客户端并return");
            return; // 直接返回，不请求权限
        }
        
        // 如果有权限，获取位置
        getLocationWithPermission();
    }

    private void getLocationWithPermission() {
        // 在主线程中执行位置获取操作
        mainHandler.post(() -> {
            try {
                locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                if (locationManager == null) {
                    sendLocationError();
                    return;
                }
                
                // GPS is asked first and network only when GPS gives null. For example, GPS on
                // with no stored fix and network on with a fix means the network fix is sent.
                Location cachedLocation = null;
                boolean gpsEnabled = false;
                boolean networkEnabled = false;
                
                // 首先尝试从GPS获取缓存位置
                try {
                    gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    if (gpsEnabled) {
                        cachedLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        Log.d("CocosActivity", "从GPS获取位置: " + (cachedLocation != null));
                    }
                } catch (SecurityException e) {
                    Log.e("CocosActivity", "GPS权限异常: " + e.getMessage());
                } catch (Exception e) {
                    Log.e("CocosActivity", "GPS错误: " + e.getMessage());
                }
                
                // 如果GPS没有获取到位置，尝试网络
                if (cachedLocation == null) {
                    try {
                        networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                        if (networkEnabled) {
                            cachedLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            Log.d("CocosActivity", "从网络获取位置: " + (cachedLocation != null));
                        }
                    } catch (SecurityException e) {
                        Log.e("CocosActivity", "网络定位权限异常: " + e.getMessage());
                    } catch (Exception e) {
                        Log.e("CocosActivity", "网络定位错误: " + e.getMessage());
                    }
                }
                
                if (cachedLocation != null) {
                    Log.d("CocosActivity", "获取到缓存位置: lat=" + cachedLocation.getLatitude() + ", lon=" + cachedLocation.getLongitude());
                    sendLocation(cachedLocation);
                } else {
                    Log.d("CocosActivity", "没有缓存位置，GPS可用: " + gpsEnabled + ", 网络可用: " + networkEnabled);
                    // 如果没有缓存位置，检查定位服务是否可用
                    if (!gpsEnabled && !networkEnabled) {
                        // 定位服务不可用，直接返回错误
                        sendLocationError();
                    } else {
                        // 如果有定位服务可用，尝试获取实时位置
                        getRealTimeLocation();
                    }
                }
            } catch (Exception e) {
                Log.e("CocosActivity", "获取位置异常: " + e.getMessage());
                sendLocationError();
            }
        });
    }

    // 在权限通过后获取实时位置
    private void getRealTimeLocation() {
        Log.d("CocosActivity", "开始获取实时位置");

        try {
            // 确保locationManager已初始化
            if (locationManager == null) {
                locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            }

            // 清除之前的监听器
            if (locationListener != null) {
                try {
                    locationManager.removeUpdates(locationListener);
                } catch (Exception e) {
                    Log.e("CocosActivity", "移除监听器失败: " + e.getMessage());
                }
                locationListener = null;
            }

            // One-shot: the first fix from either provider is sent, then updates stop. That sets
            // the field to null, so the timeout's identity check fails and no error follows.
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    Log.d("CocosActivity", "收到实时位置更新: lat=" + location.getLatitude() + ", lon=" + location.getLongitude());
                    sendLocation(location);
                    stopLocationUpdates();
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    Log.d("CocosActivity", "位置状态改变: " + provider + ", status=" + status);
                }

                @Override
                public void onProviderEnabled(String provider) {
                    Log.d("CocosActivity", "位置提供者启用: " + provider);
                }

                @Override
                public void onProviderDisabled(String provider) {
                    Log.d("CocosActivity", "位置提供者禁用: " + provider);
                }
            };

            // 检查权限
            if (!hasLocationPermission()) {
                sendLocationError();
                return;
            }

            // 注册位置监听器
            boolean gpsRegistered = false;
            boolean networkRegistered = false;

            // 检查GPS是否启用
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                try {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            1000L, 1.0F, locationListener);
                    gpsRegistered = true;
                    Log.d("CocosActivity", "已注册GPS监听");
                } catch (SecurityException e) {
                    Log.e("CocosActivity", "GPS监听权限异常: " + e.getMessage());
                }
            }

            // 检查网络是否启用
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                try {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            1000L, 1.0F, locationListener);
                    networkRegistered = true;
                    Log.d("CocosActivity", "已注册网络监听");
                } catch (SecurityException e) {
                    Log.e("CocosActivity", "网络监听权限异常: " + e.getMessage());
                }
            }

            // 检查是否有任何监听器成功注册
            if (!gpsRegistered && !networkRegistered) {
                sendLocationError();
                return;
            }

            // 设置超时 - 使用mainHandler
            final LocationListener listener = locationListener;
            mainHandler.postDelayed(() -> {
                if (locationListener == listener) {
                    Log.d("CocosActivity", "获取位置超时");
                    sendLocationError();
                    stopLocationUpdates();
                }
            }, 10000L);

        } catch (SecurityException e) {
            Log.e("CocosActivity", "实时位置权限异常: " + e.getMessage());
            sendLocationError();
        } catch (Exception e) {
            Log.e("CocosActivity", "实时位置异常: " + e.getMessage());
            sendLocationError();
        }
    }

    /**
     * Checks only fine location. Below API 23, permissions are granted at install time, so the
     * method returns true there.
     */
    private boolean hasLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
            Log.d("CocosActivity", "权限检查结果: " + permission);
            return permission == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * Latitude and longitude are always included. Accuracy, altitude and speed are added only when
     * the fix reports them. If a JSONException is thrown, nothing is sent to script.
     */
    private void sendLocation(Location location) {
        try {
            JSONObject locationData = new JSONObject();
            locationData.put("latitude", location.getLatitude());
            locationData.put("longitude", location.getLongitude());
            
            if (location.hasAccuracy()) {
                locationData.put("accuracy", location.getAccuracy());
            }
            
            if (location.hasAltitude()) {
                locationData.put("altitude", location.getAltitude());
            }
            
            if (location.hasSpeed()) {
                locationData.put("speed", location.getSpeed());
            }
            
            // Wall-clock time of sending, not the time the fix was taken, so a cached fix can be
            // older than this value.
            locationData.put("timestamp", System.currentTimeMillis());
            locationData.put("provider", location.getProvider());
            
            Log.d("CocosActivity", "发送位置数据: " + locationData.toString());
            
            JsbBridge.sendToScript("location", locationData.toString());
        } catch (JSONException e) {
            Log.e("CocosActivity", "JSON异常: " + e.getMessage());
        }
    }

    /**
     * The event name alone tells script that no location is coming.
     */
    private void sendLocationError() {
        JsbBridge.sendToScript("locationError", null);
    }

    /**
     * The field is cleared only when removeUpdates succeeds; if it throws, the listener stays in
     * the field and its pending timeout can still fire.
     */
    private void stopLocationUpdates() {
        Log.d("CocosActivity", "停止位置更新");
        if (locationManager != null && locationListener != null) {
            try {
                locationManager.removeUpdates(locationListener);
                locationListener = null;
            } catch (Exception e) {
                Log.e("CocosActivity", "停止位置更新异常: " + e.getMessage());
            }
        }
    }

    /**
     * The SDKWrapper forwarding below calls the wrapper before super in some callbacks and after
     * super in others, so keep each order as it is when editing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SDKWrapper.shared().onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        SDKWrapper.shared().onBackPressed();
        super.onBackPressed();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        SDKWrapper.shared().onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }
    @Override
    protected void onDestroy() {
        // Unregisters the listener and drops every queued runnable, the timeout included, before
        // super.onDestroy, so no location callback runs against a destroyed activity.
        stopLocationUpdates();
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
        // SDKWrapper is torn down only when this activity is the root of its task.
        if (!isTaskRoot()) {
            return;
        }
        SDKWrapper.shared().onDestroy();
    }
    @Override
    public void onLowMemory() {
        SDKWrapper.shared().onLowMemory();
        super.onLowMemory();
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SDKWrapper.shared().onNewIntent(intent);
    }
    @Override
    protected void onPause() {
        super.onPause();
        SDKWrapper.shared().onPause();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("CocosActivity", "权限请求结果: requestCode=" + requestCode);
        // 权限被授予时不做处理，只在拒绝时通知JS层
        if (requestCode == LOCATION_REQUEST_CODE
                && (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            Log.d("CocosActivity", "位置权限被拒绝");
            sendLocationError();
        }
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        SDKWrapper.shared().onRestart();
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        SDKWrapper.shared().onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    protected void onResume() {
        super.onResume();
        SDKWrapper.shared().onResume();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        SDKWrapper.shared().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }
    @Override
    protected void onStart() {
        SDKWrapper.shared().onStart();
        super.onStart();
    }
    @Override
    protected void onStop() {
        super.onStop();
        SDKWrapper.shared().onStop();
    }
}
