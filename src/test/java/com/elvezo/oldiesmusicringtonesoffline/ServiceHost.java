/*
 * Supplies the service side that Robolectric does not run. It keeps one instance per service
 * class, keyed by class name and created on first request, and registers each binder with the
 * shadow application so that an activity's bindService reaches it. deliver drains the queue of
 * started-service intents and hands each to its instance's onStartCommand with a rising start id.
 * Between intents it idles the main looper and any IntentService worker, so work and further
 * starts caused by an intent also run. waitFor repeats this every 20 ms until a condition holds or
 * ten seconds pass.
 */
package com.elvezo.oldiesmusicringtonesoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Does the host's part that Robolectric leaves undone: it creates the app's real services,
 * registers their binders for bindService and delivers each started intent to the real service
 * (an IntentService's intents run through onStartCommand to onHandleIntent on its worker).
 */
public final class ServiceHost {

  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowApplication shadowApp = shadowOf(app);
  private final Map<String, Service> services = new HashMap<>();
  /**
   * One counter is shared by all services, so start ids rise across the whole host; the first
   * delivered intent gets 1.
   */
  private int startId;

  /**
   * Creates the given services now, so that their binders are there for bindService. The support
   * LocalBroadcastManager is a static that outlives a test, so a new one is started here: no
   * receiver of an earlier test's screens or services hears this test's broadcasts.
   */
  @SafeVarargs
  public ServiceHost(Class<? extends Service>... bound) {
    try {
      // This is the private singleton field of the support LocalBroadcastManager; once it is
      // cleared, the next getInstance builds a new manager. If the field is absent, construction
      // fails with IllegalStateException.
      Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
      instance.setAccessible(true);
      instance.set(null, null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    for (Class<? extends Service> type : bound) {
      service(type);
    }
  }

  /** The running instance of a service, created (and its binder registered) on first use. */
  @SuppressWarnings("unchecked")
  public <T extends Service> T service(Class<T> type) {
    // The class-name key lets deliver find the same instance from an intent's component class
    // name.
    Service service = services.get(type.getName());
    if (service == null) {
      service = Robolectric.buildService(type).create().get();
      services.put(type.getName(), service);
      // onBind is called once, with an explicit intent for the class; a null binder registers
      // nothing, so a bindService to that service would not connect.
      IBinder binder = service.onBind(new Intent(app, type));
      if (binder != null) {
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, type), binder);
      }
    }
    return (T) service;
  }

  /**
   * Delivers every intent started so far (and those that their delivery starts), running the
   * main looper and each IntentService's worker until all is done. Returns the count delivered.
   */
  public int deliver() {
    int count = 0;
    idleMain();
    Intent intent;
    // The queue is read again after each delivery, so intents started while handling one are
    // delivered in the same call.
    while ((intent = shadowApp.getNextStartedService()) != null) {
      try {
        Class<? extends Service> type =
            Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Service service = service(type);
        // Flags 0 mark a plain start rather than a redelivery or retry.
        service.onStartCommand(intent, 0, ++startId);
        idleWorker(service);
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
      count++;
      idleMain();
    }
    return count;
  }

  /** Delivers started intents and runs the loopers until the condition holds, for 10 s at most. */
  public boolean waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      // deliver idles only the workers of services that got an intent in this round; the loop
      // below also idles every known service's worker, for work queued in other ways.
      deliver();
      for (Service service : services.values()) {
        idleWorker(service);
      }
      idleMain();
      if (condition.getAsBoolean()) {
        return true;
      }
      // The condition is tested before the deadline, so a condition that becomes true on the final
      // pass still counts as success.
      if (System.currentTimeMillis() > end) {
        return false;
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        // An interruption ends the wait with false.
        return false;
      }
    }
  }

  private static void idleMain() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs an IntentService's worker looper until it has handled what it was given. */
  private static void idleWorker(Service service) {
    if (!(service instanceof IntentService)) {
      return;
    }
    try {
      // This private IntentService field holds the worker thread's looper; it is null until the
      // service is created, and then nothing is idled.
      Field field = IntentService.class.getDeclaredField("mServiceLooper");
      field.setAccessible(true);
      Looper looper = (Looper) field.get(service);
      if (looper != null) {
        shadowOf(looper).idle();
      }
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
