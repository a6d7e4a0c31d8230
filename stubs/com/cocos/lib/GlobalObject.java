// Stand-in for the Cocos engine's GlobalObject, which no registry serves: holds the context that
// CocosActivity hands it.
package com.cocos.lib;

import android.content.Context;

public class GlobalObject {
    private static Context context;

    public static void setContext(Context value) {
        context = value;
    }

    public static Context getContext() {
        return context;
    }
}
