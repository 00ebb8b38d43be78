package com.torvetor.fdt.solofdt;

import a.c.a.c;

import org.xutils.DbManager;

final class WalEnablingOpenListener implements DbManager.DbOpenListener {
    public static final WalEnablingOpenListener INSTANCE = new WalEnablingOpenListener();

    WalEnablingOpenListener() {
    }

    /**
     * Turns on write-ahead logging at every open, so reads can go on while a write is in progress.
     */
    @Override
    public final void onDbOpened(DbManager dbManager) {
        c.a((Object) dbManager, "db");
        dbManager.getDatabase().enableWriteAheadLogging();
    }
}
