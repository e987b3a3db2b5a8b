/*
 * Checks that each of the three WeChat callback activities, when created with a result intent,
 * hands that exact intent once to WeChatModule.handleIntent and then finishes itself.
 */
package cn.zalranix.hcyx.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.theweflex.react.WeChatModule;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivitiesTest {
  @Test
  public void eachCallbackHandsWeChatsResultToTheModuleAndFinishes() {
    for (Class<? extends Activity> type : List.of(
        WXEntryActivity.class, WXPayEntryActivity.class, cn.zentavo.wxapi.WXEntryActivity.class)) {
      // The list is static and shared across loop passes, so it is cleared for each activity.
      WeChatModule.handledIntents.clear();
      // Using -2 instead of the default 0 read below makes a lost extra fail the check.
      Intent result = new Intent().putExtra("_wxapi_baseresp_errcode", -2);

      Activity activity = Robolectric.buildActivity(type, result).create().get();

      assertEquals(type.getName(), 1, WeChatModule.handledIntents.size());
      assertSame(activity.getIntent(), WeChatModule.handledIntents.get(0));
      assertEquals(-2, WeChatModule.handledIntents.get(0).getIntExtra("_wxapi_baseresp_errcode", 0));
      assertTrue(activity.isFinishing());
    }
  }
}
