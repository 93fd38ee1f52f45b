// Stand-in for Google Play Services' WearableListenerService (not served on Maven Central). The
// stand-in data layer starts the listener services that the manifest declares with the
// BIND_LISTENER intent filter, as Wear OS would: one instance per service, created and attached to
// the application on first use, then onStartCommand with each event, which onDataChanged receives
// on the service's own worker thread. Phone and watch share one process here, so a listener that
// fails is logged and does not stop that thread, as a crash on the other device would not.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class WearableListenerService extends Service {
    public static final String BIND_LISTENER_INTENT_ACTION = "com.google.android.gms.wearable.BIND_LISTENER";
    private static final String EXTRA_EVENT = "com.google.android.gms.wearable.EVENT";

    private static final Map<String, WearableListenerService> running = new HashMap<>();
    private static int lastStartId = 0;

    private HandlerThread thread;
    private Handler handler;

    static void deliver(Context context, final DataEvent event) {
        final Context app = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(BIND_LISTENER_INTENT_ACTION).setPackage(app.getPackageName());
                for (ResolveInfo info : app.getPackageManager().queryIntentServices(intent, 0)) {
                    String name = info.serviceInfo.name;
                    WearableListenerService service = running.get(name);
                    if (service == null || service.getBaseContext() != app) {
                        try {
                            service = (WearableListenerService) Class.forName(name).newInstance();
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                        service.attachBaseContext(app);
                        service.onCreate();
                        running.put(name, service);
                    }
                    // Hands each event in as a start command with a rising start id; the library's
                    // data layer binds to the service instead.
                    service.onStartCommand(new Intent(intent).setClassName(app, name).putExtra(EXTRA_EVENT, event), 0, ++lastStartId);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("WearableListenerService");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public void onDestroy() {
        thread.quit();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final DataEvent event = intent == null ? null : (DataEvent) intent.getSerializableExtra(EXTRA_EVENT);
        if (event != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        onDataChanged(new DataEventBuffer(Collections.singletonList(event)));
                    } catch (RuntimeException e) {
                        // The other device's program fails on its own device; the link goes on.
                        Log.e("WearableListenerService", WearableListenerService.this.getClass().getName() + " failed on " + event.getDataItem().getUri(), e);
                    }
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns no binder; the library's service returns the binder that the data layer binds
        // to.
        return null;
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    public void onPeerConnected(Node peer) {
    }

    public void onPeerDisconnected(Node peer) {
    }
}
