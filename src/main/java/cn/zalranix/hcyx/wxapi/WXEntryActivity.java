/*
 * Receives the WeChat SDK callback intent, passes it to WeChatModule.handleIntent, then finishes
 * immediately so no screen stays visible.
 */
package cn.zalranix.hcyx.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.theweflex.react.WeChatModule;

public class WXEntryActivity extends Activity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WeChatModule.handleIntent(getIntent());

        finish();
    }
}
