/*
 * Stand-in for the game engine's activity, org.cocos2dx.lib.Cocos2dxActivity. The engine (its
 * renderer and script runtime) is a host that is not rebuilt here: this plain Activity only
 * records itself as the running game activity when it is created, as the engine does.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    private static Context sContext = null;

    /** The running game activity, or null before one is created in this process. */
    public static Context getContext() {
        return sContext;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
    }
}
