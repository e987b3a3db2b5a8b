/*
 * Drives one module through a full MQTT round trip against a live broker, printing each answer
 * instead of asserting on it. It then creates the three WeChat callback activities and prints what
 * WeChatModule recorded from them.
 */
package cn.syritec.mqtt;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.JavaOnlyMap;
import com.theweflex.react.WeChatModule;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the React Native app against a broker at -Dmqtt.host / -Dmqtt.port, and as
 * WeChat, starts the callback activities with a result. Run: mvn -B test -Dtest=HiMqttExample
 */
@RunWith(RobolectricTestRunner.class)
public class HiMqttExample {
  @Test
  public void run() throws Exception {
    String topic = System.getProperty("mqtt.topic", "hi/mqtt");
    try (ReactApp app = new ReactApp()) {
      HiMqttModule module = app.module();
      // Without system properties this uses a broker on localhost at 1883, the standard
      // unencrypted MQTT port.
      module.initClient(System.getProperty("mqtt.host", "127.0.0.1"),
          Integer.parseInt(System.getProperty("mqtt.port", "1883")), "HiMqttExample", 0);
      module.connect(JavaOnlyMap.of("username", "HiMqttExample", "password", ""));
      // Each await pumps the main looper for up to ten seconds. A missing answer only prints a
      // notice and the run goes on, so an unreachable broker never fails this example.
      print(app.await("ActionEvent", "connect"));
      module.subscribe(topic, 1);
      print(app.await("ActionEvent", "subscribe"));
      module.publish(topic, JavaOnlyMap.of("payload", System.getProperty("mqtt.payload", "Hello from HiMqtt")));
      print(app.await("ActionEvent", "publish"));
      // This is the echo of the publish above, delivered because this same client subscribed to
      // the topic; type null matches any MessageEvent.
      print(app.await("MessageEvent", null));
      module.unsubscribe(topic);
      print(app.await("ActionEvent", "unsubscribe"));
      module.disconnect();
      print(app.await("ActionEvent", "disconnect"));
    }

    // Each activity gets errcode 0 as WeChat's result. create runs onCreate, which
    // WXEntryActivitiesTest expects to hand the intent to WeChatModule.
    for (Class<? extends Activity> type : List.of(cn.zalranix.hcyx.wxapi.WXEntryActivity.class,
        cn.zalranix.hcyx.wxapi.WXPayEntryActivity.class, cn.zentavo.wxapi.WXEntryActivity.class)) {
      Robolectric.buildActivity(type, new Intent().putExtra("_wxapi_baseresp_errcode", 0)).create();
    }
    // The static list is not cleared here, so it also holds anything added to it earlier in the
    // same run.
    for (Intent intent : WeChatModule.handledIntents) {
      System.out.println("WeChatModule handed " + intent + " errCode " + intent.getIntExtra("_wxapi_baseresp_errcode", -1));
    }
  }

  private static void print(ReactApp.Event event) {
    System.out.println(event == null ? "(no event in time)" : event);
  }
}
