/*
 * Open callback that switches each opened database to write-ahead logging, letting reads run
 * beside a write; the null check fails fast on a missing manager.
 */
package com.torvetor.fdt.solofdt;

import kotlin.jvm.internal.Intrinsics;

import org.xutils.DbManager;

final class WalEnablingOpenListener implements DbManager.DbOpenListener {
    public static final WalEnablingOpenListener INSTANCE = new WalEnablingOpenListener();

    WalEnablingOpenListener() {
    }

    @Override
    public final void onDbOpened(DbManager dbManager) {
        Intrinsics.checkNotNullExpressionValue(dbManager, "db");
        dbManager.getDatabase().enableWriteAheadLogging();
    }
}
