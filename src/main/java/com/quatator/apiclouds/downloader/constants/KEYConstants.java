/*
 * Defines two key names and four download action codes; each code is a distinct consecutive hex
 * value, so it identifies exactly one action.
 */
package com.quatator.apiclouds.downloader.constants;

public final class KEYConstants {

    public static final String KEY_DOWNLOAD_ENTRY = "key_download_entry";

    public static final String KEY_DOWNLOAD_ACTION = "key_download_action";

    public static final int KEY_DOWNLOAD_ACTION_ADD = 0x100;

    public static final int KEY_DOWNLOAD_ACTION_PAUSE = 0x101;

    public static final int KEY_DOWNLOAD_ACTION_RESUME = 0x102;

    public static final int KEY_DOWNLOAD_ACTION_CANCELED = 0x103;

}
