package org.cocos2dx.javascript;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity. DharmaaLauncher opens it once the boot job is ready.
 */
public class AppActivity extends Cocos2dxActivity {
}
