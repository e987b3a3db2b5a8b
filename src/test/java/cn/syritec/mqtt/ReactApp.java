/*
 * Builds a fake React Native host for HiMqttModule under Robolectric. It binds Paho's MqttService
 * into the test application, makes Arguments.createMap return plain JavaOnlyMaps, and appends
 * every event the module emits to events in order. await then pumps the main looper and removes
 * matching events. close must follow each use, because the static mock of Arguments stays active
 * on the thread until then.
 */
package cn.syritec.mqtt;

import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.spy;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.android.service.MqttService;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The React Native app's part around HiMqtt, for the example and the tests (see the README). */
final class ReactApp implements AutoCloseable {
  record Event(String name, ReadableMap params) {
    @Override
    public String toString() {
      return name + " " + params;
    }
  }

  private static final long WAIT_MILLIS = 10_000;

  final List<Event> events = new ArrayList<>();
  /**
   * A spy lets getJSModule be stubbed while the rest of the context behaves as the real one.
   */
  private final ReactApplicationContext context =
      spy(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
  private final MockedStatic<Arguments> arguments = mockStatic(Arguments.class);

  ReactApp() {
    Application application = RuntimeEnvironment.getApplication();
    Intent bindIntent = new Intent(application, MqttService.class);
    // Registers the service's binder, so a bindService call for MqttService connects to this
    // instance.
    shadowOf(application).setComponentNameAndServiceForBindService(
        new ComponentName(application, MqttService.class),
        Robolectric.setupService(MqttService.class).onBind(bindIntent));
    // JavaOnlyMap is a pure Java map that works on the JVM without React Native's native library.
    arguments.when(Arguments::createMap).thenAnswer(invocation -> new JavaOnlyMap());
    doReturn((DeviceEventManagerModule.RCTDeviceEventEmitter) (eventName, data) ->
        events.add(new Event(eventName, (ReadableMap) data)))
        .when(context).getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
  }

  HiMqttModule module() {
    // Going through the package also covers its registration; get(0) is its only module.
    return (HiMqttModule) new HiMqttPackage().createNativeModules(context).get(0);
  }

  /**
   * Runs the main looper, where Paho's service answers, until an event of that name (and of that
   * action type, unless null) is emitted; takes it from the list. Null when none comes in time.
   */
  Event await(String name, String type) throws InterruptedException {
    long end = System.currentTimeMillis() + WAIT_MILLIS;
    do {
      shadowOf(Looper.getMainLooper()).idle();
      for (Event event : events) {
        if (event.name().equals(name) && (type == null || type.equals(event.params().getString("type")))) {
          // Removing from the list is safe inside the loop only because the method returns at
          // once.
          events.remove(event);
          return event;
        }
      }
      // Sleeps briefly between passes so work done off the main thread has time to post its
      // results to the looper.
      Thread.sleep(10);
    } while (System.currentTimeMillis() < end);
    return null;
  }

  @Override
  public void close() {
    arguments.close();
  }
}
