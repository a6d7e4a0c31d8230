// Stand-in for the Cocos engine's JsbBridge, which no registry serves. There is no script engine:
// the script side is sendToNative, which delivers a message to the callback, and the listener that
// receives what sendToScript sends.
package com.cocos.lib;

public class JsbBridge {
    public interface ICallback {
        void onScript(String message, String args);
    }

    private static ICallback callback;
    private static ICallback scriptListener;

    public static void setCallback(ICallback value) {
        callback = value;
    }

    /**
     * Unlike the engine's, which hands the message to the script engine, this only calls the
     * listener and drops the message when none is set.
     */
    public static void sendToScript(String message, String args) {
        if (scriptListener != null) {
            scriptListener.onScript(message, args);
        }
    }

    /** Script side: the script sends a message to the native callback. */
    public static void sendToNative(String message, String args) {
        if (callback != null) {
            callback.onScript(message, args);
        }
    }

    /** Script side: receives every message that sendToScript sends. */
    public static void setScriptListener(ICallback value) {
        scriptListener = value;
    }
}
