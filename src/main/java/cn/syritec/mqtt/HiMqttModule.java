/*
 * Connects React Native JavaScript to a single Paho MQTT Android client held in a shared field.
 * JavaScript must call initClient first, because every other operation returns silently while that
 * field is null. Each asynchronous operation reports its outcome by emitting an "ActionEvent" map
 * with type, state and error, and received messages are emitted as "MessageEvent" maps. Both go
 * out through the device event emitter of the stored React context. Calling initClient again
 * releases the previous client's resources and replaces it with a new one.
 */
package cn.syritec.mqtt;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Objects;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

@ReactModule(name = HiMqttModule.NAME)
public class HiMqttModule extends ReactContextBaseJavaModule {
  public static final String NAME = "HiMqtt";

  /**
   * These are the event names JavaScript listeners subscribe to: ACTION_EVENT carries the results
   * of operations and MESSAGE_EVENT carries received messages.
   */
  private final String ACTION_EVENT = "ActionEvent";
  private final String MESSAGE_EVENT = "MessageEvent";

  private ReactApplicationContext mReactContext;
  /**
   * This is null until initClient runs and is replaced on every later initClient call; all other
   * methods read it.
   */
  private MqttAndroidClient mClient;

  public HiMqttModule(ReactApplicationContext reactContext) {
    super(reactContext);
    mReactContext = reactContext;
  }

  @ReactMethod
  public void multiply(double a, double b, Promise promise) {
    // The promise resolves with the product, so 3 and 4 give 12.0.
    promise.resolve(a * b);
  }

  @ReactMethod
  public void initClient(String serverHost, int serverPort, String clientId, int ack) {
    String serverUri = "tcp://" + serverHost + ":" + serverPort;
    if (mClient != null) {
      // The old client's registered resources are released before the field is overwritten and the
      // reference is lost.
      mClient.unregisterResources();
    }
    // ack is used as an index into the Ack enum values in declaration order, so a number outside
    // that range throws ArrayIndexOutOfBoundsException.
    mClient = new MqttAndroidClient(mReactContext, serverUri, clientId, MqttAndroidClient.Ack.values()[ack]);
    mClient.setCallback(new MqttCallback() {
      @Override
      public void connectionLost(Throwable cause) {
      }

      @Override
      public void messageArrived(String topic, MqttMessage message) throws Exception {
        WritableMap map = Arguments.createMap();
        map.putString("topic", topic);
        // Message
        WritableMap msgMap = Arguments.createMap();
        // The payload bytes are decoded with the platform default charset.
        msgMap.putString("payload", new String(message.getPayload()));
        msgMap.putInt("qos", message.getQos());
        msgMap.putBoolean("dup", message.isDuplicate());
        msgMap.putBoolean("retained", message.isRetained());
        msgMap.putInt("messageId", message.getId());
        map.putMap("message", msgMap);
        // The emitted map has the shape {topic, message: {payload, qos, dup, retained,
        // messageId}}.
        sendEvent(MESSAGE_EVENT, map);
      }

      @Override
      public void deliveryComplete(IMqttDeliveryToken token) {
      }
    });
  }

  @ReactMethod
  public void connect(ReadableMap options) {
    if (mClient == null) {
      return;
    }

    MqttConnectOptions connectOptions = new MqttConnectOptions();
    // The username is always set, possibly to null, but the password is set only when present
    // because toCharArray needs a non-null string.
    connectOptions.setUserName(options.getString("username"));
    if (options.getString("password") != null) {
      connectOptions.setPassword(Objects.requireNonNull(options.getString("password")).toCharArray());
    }
    try {
      // The result arrives later through the listener, while the catch handles exceptions thrown
      // by the call itself and reports them the same way, so JavaScript sees one "connect" event
      // either way.
      mClient.connect(connectOptions, mReactContext, new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
          sendActionEvent("connect", true, null);
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
          // exception.toString() supplies the class name and message as the error text.
          sendActionEvent("connect", false, exception.toString());
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
      sendActionEvent("connect", false, e.toString());
    }
  }

  @ReactMethod
  public void disconnect() {
    if (mClient == null) {
      return;
    }

    try {
      // The outcome is reported as a "disconnect" ActionEvent, whether from the listener or from a
      // synchronous exception.
      mClient.disconnect(mReactContext, new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
          sendActionEvent("disconnect", true, null);
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
          sendActionEvent("disconnect", false, exception.toString());
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
      sendActionEvent("disconnect", false, e.toString());
    }
  }

  @ReactMethod
  public void subscribe(String topic, int qos) {
    if (mClient == null) {
      return;
    }

    try {
      // qos is passed through unchecked, and both the listener result and a thrown exception
      // become a "subscribe" ActionEvent.
      mClient.subscribe(topic, qos, mReactContext, new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
          sendActionEvent("subscribe", true, null);
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
          sendActionEvent("subscribe", false, exception.toString());
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
      sendActionEvent("subscribe", false, e.toString());
    }
  }

  @ReactMethod
  public void unsubscribe(String topic) {
    if (mClient == null) {
      return;
    }

    try {
      // This mirrors subscribe, reporting every outcome as an "unsubscribe" ActionEvent.
      mClient.unsubscribe(topic, mReactContext, new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
          sendActionEvent("unsubscribe", true, null);
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
          sendActionEvent("unsubscribe", false, exception.toString());
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
      sendActionEvent("unsubscribe", false, e.toString());
    }
  }

  @ReactMethod
  public void publish(String topic, ReadableMap message) {
    if (mClient == null) {
      return;
    }

    MqttMessage mqttMessage = new MqttMessage();
    // A missing payload leaves the message as constructed, and qos and retained are never read
    // from the map, so the message defaults apply.
    if (message.getString("payload") != null) {
      mqttMessage.setPayload(Objects.requireNonNull(message.getString("payload")).getBytes());
    }
    try {
      // Both outcomes are reported as a "publish" ActionEvent.
      mClient.publish(topic, mqttMessage, mReactContext, new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
          sendActionEvent("publish", true, null);
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
          sendActionEvent("publish", false, exception.toString());
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
      sendActionEvent("publish", false, e.toString());
    }
  }

  /**
   * error is null on success, so the map then carries a null "error" value.
   */
  private void sendActionEvent(String type, boolean state, String error) {
    WritableMap map = Arguments.createMap();
    map.putString("type", type);
    map.putBoolean("state", state);
    map.putString("error", error);
    sendEvent(ACTION_EVENT, map);
  }

  private void sendEvent(String eventName, WritableMap params) {
    // The event goes to JavaScript listeners registered under eventName.
    mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
  }

  @Override
  public String getName() {
    // JavaScript finds the module through this name.
    return NAME;
  }

}
