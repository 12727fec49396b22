/*
 * Holds the app ID string as a public constant.
 */
package com.dorvotra.xzsnrs.wxapi;

public class WXConstants {

    public static final String APP_ID = "YOUR_WX_APP_ID";
}
