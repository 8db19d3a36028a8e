package com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The phone's part, for the start and the tests: Robolectric runs no service by itself, so this
 * creates the real services, hands their binders to the activity's bound connections and delivers
 * every started intent to them. It also says how long the tones last (media info is the device's
 * part) and runs AsyncTasks on the calling thread.
 */
final class Host {

    /**
     * Prefix of the audio service's actions; "START" and "PLAY" are appended.
     */
    static final String AUDIO_ACTION = "com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones.audio.action.";

    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Start id last delivered to each service, so destroyStopped can tell a stop after the latest
     * start.
     */
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    /**
     * Classes with a binder handed out; these are never destroyed.
     */
    private final Set<Class<?>> bound = new HashSet<>();
    /**
     * Intents Robolectric records as started although they are only bound.
     */
    private final List<Intent> bindOnly = new ArrayList<>();
    ActivityController<Audio531075> controller;
    Audio531075 activity;
    private int startId;

    Host() {
        // AsyncTasks run on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every data source lasts 1000 ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        bindOnly.add(bindable(new Intent(AUDIO_ACTION + "START", null, app, AudioService.class)));
        // PLAY is bound but also started, so it stays out of bindOnly and is delivered.
        bindable(new Intent(AUDIO_ACTION + "PLAY", null, app, AudioService.class));
        bindOnly.add(bindable(new Intent(app, AudioCacheService.class)));
    }

    /** Creates the activity, runs it up to resumed and lets the services connect. */
    static Host launch() {
        Host host = new Host();
        host.controller = Robolectric.buildActivity(Audio531075.class).setup();
        host.activity = host.controller.get();
        // Handles the bind and start intents queued during setup.
        host.pump();
        return host;
    }

    /**
     * Creates or reuses the service and makes bindService for this intent return its onBind
     * binder.
     */
    private Intent bindable(Intent intent) {
        Service service = service(intent.getComponent());
        bound.add(service.getClass());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        return intent;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        return (T) service(new ComponentName(app, serviceClass));
    }

    /**
     * One instance per class, created on first use and created anew after destroyStopped removes
     * it.
     */
    private Service service(ComponentName component) {
        try {
            Class<? extends Service> serviceClass = Class.forName(component.getClassName()).asSubclass(Service.class);
            Service service = services.get(serviceClass);
            if (service == null) {
                service = Robolectric.buildService(serviceClass).create().get();
                services.put(serviceClass, service);
            }
            return service;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Delivers started intents and runs the main thread and the intent services' worker threads
     * until nothing is left to do.
     */
    void pump() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                boolean busy = false;
                for (Service service : services.values()) {
                    if (service instanceof IntentService) {
                        // IntentService keeps its worker looper in this private field.
                        Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                        // A looper with work counts as busy, since that work may start or post
                        // more.
                        busy |= !shadowOf(looper).isIdle();
                        shadowOf(looper).idle();
                    }
                }
                shadowOf(Looper.getMainLooper()).idle();
                busy |= destroyStopped();
                // peek leaves the intent queued for the next round.
                if (!busy && shadowOf(app).peekNextStartedService() == null
                        && shadowOf(Looper.getMainLooper()).isIdle()) {
                    return;
                }
                continue;
            }
            // Bind-only intents are dropped without a start command.
            if (isBindOnly(intent)) {
                continue;
            }
            Service service = service(intent.getComponent());
            // Ids rise from 1 across all services.
            lastStartIds.put(service, ++startId);
            service.onStartCommand(intent, 0, startId);
        }
        // A hundred rounds without settling means starts or posts keep feeding each other.
        throw new IllegalStateException("services never settled");
    }

    /** Robolectric lists binds among started services; these intents are only ever bound. */
    private boolean isBindOnly(Intent intent) {
        for (Intent bindIntent : bindOnly) {
            if (bindIntent.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Destroys the started, unbound services that stopped themselves after their last start, as
     * the system does. Their next start creates them anew.
     */
    private boolean destroyStopped() {
        boolean destroyed = false;
        // Iterates a copy, since services are removed inside the loop.
        for (Service service : new ArrayList<>(services.values())) {
            Integer lastStartId = lastStartIds.get(service);
            // Stopped by stopSelf(), or by stopSelf(id) or stopSelfResult(id) with the latest
            // start id; a service that was never started has no id and stays.
            if (!bound.contains(service.getClass()) && lastStartId != null && (shadowOf(service).isStoppedBySelf()
                    || shadowOf(service).getStopSelfId() == lastStartId || shadowOf(service).getStopSelfResultId() == lastStartId)) {
                service.onDestroy();
                services.remove(service.getClass());
                lastStartIds.remove(service);
                destroyed = true;
            }
        }
        return destroyed;
    }
}
