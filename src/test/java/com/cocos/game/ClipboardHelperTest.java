/*
 * Tests ClipboardHelper.copyText through the context that the CocosActivity stub hands to
 * GlobalObject when the app launches. Clearing that context makes the copy report false instead of
 * touching any clipboard.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.cocos.lib.GlobalObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClipboardHelperTest {
    @Test
    public void copyTextPutsTheTextOnTheClipboard() throws ClassNotFoundException {
        Context context = Start.launch().get();
        assertTrue(ClipboardHelper.copyText("hello"));
        ClipData clip = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertEquals("Copied Text", clip.getDescription().getLabel());
        assertEquals("hello", clip.getItemAt(0).getText());
    }

    @Test
    public void copyTextIsFalseWithoutAContext() {
        // GlobalObject's context is static, so this null stays until a later launch sets a context
        // again.
        GlobalObject.setContext(null);
        assertFalse(ClipboardHelper.copyText("hello"));
    }
}
