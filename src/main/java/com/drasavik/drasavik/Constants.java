/*
 * Shared string constants: the sync account name and type and the sync content authority, used
 * when setting up sync, plus four further key strings.
 */
package com.drasavik.drasavik;

public class Constants {

    public static final String ACCOUNT ="Drasavik";

    public static final String ACCOUNT_TYPE ="com.drasavik.drasavik.datasync.provider.DrasavikAccount";

    public static final String ACCOUNT_AUTHORITY ="com.drasavik.provider.SERIES";
    public static final String LAST_SYNCHRO = "lastTmdbSynchro";
    public static final String SERIE_FAILED = "serieFailed";
    public static final String SHOW_ANONYMOUS ="showAnonymous";
    public static final String IS_SYNCHRONIZING ="isSynchronizing";

}
