package com.dalvitix.dev16.greekaudiobible;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app's services for the screens under Robolectric, as Android would: a bind to
 * AudioService or AudioCacheService gets the running service's binder, and each intent a screen or
 * service starts is handed to its service (AudioService and AudioCacheService: the running ones;
 * each IntentService: one made on its first intent, on its own worker thread).
 */
public final class ServiceHost {

  public final AudioService audio;
  public final AudioCacheService cache;
  private final Application app = RuntimeEnvironment.getApplication();
  private final Map<String, IntentService> intentServices = new HashMap<>();
  private final Map<String, Integer> lastStartIds = new HashMap<>();
  /**
   * Start id for IntentService intents; it rises across all classes, and lastStartIds keeps the
   * last one per class.
   */
  private int startId;

  public ServiceHost() {
    cache = Robolectric.buildService(AudioCacheService.class).create().get();
    Intent bindCache = new Intent(app, AudioCacheService.class);
    // Only this exact intent binds to the cache, getting the running instance's binder.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        bindCache, bindCache.getComponent(), cache.onBind(bindCache));
    // every other bind is to AudioService (under its START or PLAY action)
    audio = Robolectric.buildService(AudioService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
  }

  /** Hands the started intents to their services and runs the main looper, until done holds. */
  public void until(BooleanSupplier done) {
    // Waits at most 15 s, in rounds 20 ms apart.
    long end = System.currentTimeMillis() + 15000;
    while (true) {
      // Intents go out before the looper runs and done is tested after both, so a service's posted
      // results count in the same round.
      deliver();
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Hands the started intents to their services and runs the main looper. */
  public void run() {
    // A single round, since the condition holds at once.
    until(() -> true);
  }

  /** Ends the services, as Android does when nothing uses them any more. */
  public void stop() {
    // IntentServices first, then AudioService and the cache; the last idle runs what their
    // onDestroy posted.
    for (IntentService service : intentServices.values()) {
      service.onDestroy();
    }
    audio.onDestroy();
    cache.onDestroy();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @SuppressWarnings("unchecked")
  private void deliver() {
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      String name = intent.getComponent().getClassName();
      if (name.equals(AudioService.class.getName())) {
        // The long-lived services always get start id 1.
        audio.onStartCommand(intent, 0, 1);
      } else if (name.equals(AudioCacheService.class.getName())) {
        cache.onStartCommand(intent, 0, 1);
      } else {
        // one running IntentService a class, which handles its intents one after another, until
        // it stops itself after its last one (or at once with stopSelf())
        IntentService service = intentServices.get(name);
        // A service that called stopSelf() (id -1) or stopSelf with the last id it was given is
        // over; a new instance takes this intent.
        if (service != null && shadowOf(service).isStoppedBySelf()
            && (shadowOf(service).getStopSelfId() == -1 || shadowOf(service).getStopSelfId() == lastStartIds.get(name))) {
          service.onDestroy();
          service = null;
        }
        if (service == null) {
          try {
            service = Robolectric.buildService((Class<? extends IntentService>) Class.forName(name)).create().get();
          } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
          }
          intentServices.put(name, service);
        }
        lastStartIds.put(name, ++startId);
        service.onStartCommand(intent, 0, startId);
      }
      // Runs the looper after each intent, so the intents it starts are picked up in this same
      // loop.
      shadowOf(Looper.getMainLooper()).idle();
    }
  }
}
