/*
 * Puts the given text on the system clipboard as plain text labelled "Copied Text", using the
 * engine's global context, and returns true. Any exception, such as a null context or clipboard
 * service, yields false instead.
 */
package com.cocos.game;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.cocos.lib.GlobalObject;

public class ClipboardHelper {
    public static boolean copyText(String text) {
        try {
            ClipboardManager clipboard = (ClipboardManager) GlobalObject.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("Copied Text", text);
            clipboard.setPrimaryClip(clipData);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
