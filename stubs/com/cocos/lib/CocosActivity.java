// Stand-in for the Cocos engine's CocosActivity, which no registry serves: a plain Activity that
// hands its context to GlobalObject when created. It starts no engine.
package com.cocos.lib;

import android.app.Activity;
import android.os.Bundle;

public class CocosActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalObject.setContext(this);
    }
}
