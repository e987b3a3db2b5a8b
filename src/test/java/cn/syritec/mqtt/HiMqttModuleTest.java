/*
 * Tests HiMqttModule against an in-process Moquette broker that all tests share, with a fresh
 * ReactApp per test that captures the emitted events. Each operation answers asynchronously with
 * an ActionEvent that carries its type and a state flag, plus an error string only on failure;
 * assertAnswer waits for one and checks that the two agree. Messages reach the module only on a
 * subscribed topic, so connectAndSubscribe runs before every publish that expects a MessageEvent.
 */
package cn.syritec.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;

import io.moquette.broker.Server;

import java.net.ServerSocket;
import java.util.Properties;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HiMqttModuleTest {
  private static final String TOPIC = "hi/mqtt";
  private static Server broker;

  private final ReactApp app = new ReactApp();
  /**
   * Fields initialise in declaration order, so app exists here and module() can use its context.
   */
  private final HiMqttModule module = app.module();

  @BeforeClass
  public static void startBroker() throws Exception {
    Properties config = new Properties();
    config.setProperty("host", "127.0.0.1");
    // Port 0 lets the system pick a free port; tests read the chosen one back through
    // broker.getPort().
    config.setProperty("port", "0");
    // Keeps broker state in memory, so nothing from one run carries into the next.
    config.setProperty("persistence_enabled", "false");
    broker = new Server();
    broker.startServer(config);
  }

  @AfterClass
  public static void stopBroker() {
    broker.stopServer();
  }

  @After
  public void closeApp() {
    // Releases the static mock of Arguments. Mockito allows one static mock per class per thread,
    // so the next test's ReactApp could not create its own mock without this.
    app.close();
  }

  @Test
  public void multiplyResolvesTheProduct() {
    Promise promise = mock(Promise.class);
    module.multiply(6, 7, promise);
    // The product comes back as a double: 6 times 7 resolves 42.0.
    verify(promise).resolve(42.0);
  }

  @Test
  public void subscribedTopicDeliversWhatIsPublished() throws Exception {
    connectAndSubscribe();

    module.publish(TOPIC, JavaOnlyMap.of("payload", "hello"));

    assertAnswer("publish", true);
    ReadableMap event = app.await("MessageEvent", null).params();
    assertEquals(TOPIC, event.getString("topic"));
    ReadableMap message = event.getMap("message");
    assertEquals("hello", message.getString("payload"));
    // Delivered qos is the lower of the publish and subscription qos, so 1 here means the publish
    // also used at least 1.
    assertEquals(1, message.getInt("qos"));
    assertFalse(message.getBoolean("dup") || message.getBoolean("retained"));
  }

  @Test
  public void publishWithoutPayloadArrivesEmpty() throws Exception {
    connectAndSubscribe();

    // A map without a payload key still publishes; the message arrives with an empty string as its
    // payload.
    module.publish(TOPIC, new JavaOnlyMap());

    assertAnswer("publish", true);
    assertEquals("", app.await("MessageEvent", null).params().getMap("message").getString("payload"));
  }

  @Test
  public void unsubscribedTopicDeliversNoMore() throws Exception {
    connectAndSubscribe();

    module.unsubscribe(TOPIC);
    assertAnswer("unsubscribe", true);
    // If "gone" were delivered, it would be the first MessageEvent in the list. await would then
    // return it instead of "back", and the last assertion would fail.
    module.publish(TOPIC, JavaOnlyMap.of("payload", "gone"));
    assertAnswer("publish", true);
    module.subscribe(TOPIC, 1);
    assertAnswer("subscribe", true);
    module.publish(TOPIC, JavaOnlyMap.of("payload", "back"));

    assertEquals("back", app.await("MessageEvent", null).params().getMap("message").getString("payload"));
  }

  @Test
  public void failuresAnswerWithTheError() throws Exception {
    connectAndSubscribe();
    module.disconnect();
    assertAnswer("disconnect", true);
    // After disconnect, publish still answers, with state false and an error.
    module.publish(TOPIC, JavaOnlyMap.of("payload", "late"));
    assertAnswer("publish", false);

    // Binding and then closing a ServerSocket yields a port that nothing listens on, so the
    // connect below is refused.
    try (ServerSocket closed = new ServerSocket(0)) {
      module.initClient("127.0.0.1", closed.getLocalPort(), "HiMqttModuleTest", 0);
    }
    module.connect(JavaOnlyMap.of("username", "hi", "password", "secret"));
    assertAnswer("connect", false);
  }

  @Test
  public void connectWithoutPasswordConnects() throws Exception {
    module.initClient("127.0.0.1", broker.getPort(), "HiMqttModuleTest", 0);
    // The map has no password key, and connect still succeeds.
    module.connect(JavaOnlyMap.of("username", "hi"));
    assertAnswer("connect", true);
  }

  @Test
  public void callsBeforeInitClientDoNothing() {
    module.connect(JavaOnlyMap.of("username", "hi", "password", "secret"));
    module.subscribe(TOPIC, 1);
    module.publish(TOPIC, JavaOnlyMap.of("payload", "hello"));
    module.unsubscribe(TOPIC);
    module.disconnect();

    // Runs every pending main-looper task once without waiting. An empty list shows that calls
    // made before initClient emit no answer at all.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(app.events.isEmpty());
  }

  private void connectAndSubscribe() throws InterruptedException {
    module.initClient("127.0.0.1", broker.getPort(), "HiMqttModuleTest", 0);
    module.connect(JavaOnlyMap.of("username", "hi", "password", "secret"));
    assertAnswer("connect", true);
    module.subscribe(TOPIC, 1);
    assertAnswer("subscribe", true);
  }

  private void assertAnswer(String type, boolean state) throws InterruptedException {
    ReactApp.Event event = app.await("ActionEvent", type);
    assertNotNull(type + " answered nothing; events: " + app.events, event);
    // Together with the next check, this requires an error to be present exactly when state is
    // false.
    assertEquals(event.toString(), state, event.params().getBoolean("state"));
    assertEquals(event.toString(), state, event.params().getString("error") == null);
  }
}
