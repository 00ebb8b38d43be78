/*
 * Upgrade callback that does nothing, so a change in database version runs no migration code here.
 */
package com.torvetor.fdt.solofdt;

import org.xutils.DbManager;

final class NoOpUpgradeListener implements DbManager.DbUpgradeListener {
    public static final NoOpUpgradeListener INSTANCE = new NoOpUpgradeListener();

    NoOpUpgradeListener() {
    }

    @Override
    public final void onUpgrade(DbManager dbManager, int oldVersion, int newVersion) {
    }
}
