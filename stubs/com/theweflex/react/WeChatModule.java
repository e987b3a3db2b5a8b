// Stand-in for react-native-wechat's WeChatModule: WeChat's sign-in, share and pay are a service
// that is not rebuilt here. It holds only what the WeChat callback activities call, and keeps each
// intent that it is handed, in order, for the app to read.
package com.theweflex.react;

import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WeChatModule {
  public static final List<Intent> handledIntents = new CopyOnWriteArrayList<>();

  public static void handleIntent(Intent intent) {
    handledIntents.add(intent);
  }
}
