/*
 * Declares no members, so it behaves exactly like its superclass under this package.
 */
package com.tortaria.game.han.wxapi;

public class WXEntryActivity extends com.tortaria.game.wxapi.WXEntryActivity {
}
