// Stand-in for xUtils 3's x, doing the real work on android.database.sqlite / reflection.
package org.xutils;

import android.app.Application;

import org.xutils.db.DbManagerImpl;

import java.util.HashMap;
import java.util.Map;

public final class x {
    private static final Map<String, DbManagerImpl> DBS = new HashMap<>();
    private static final ViewInjector VIEW = new ViewInjector();

    private x() {
    }

    public static final class Ext {
        private static volatile Application app;

        private Ext() {
        }

        /** Keeps the application; a different application (e.g. a new test) closes the cached databases. */
        public static void init(Application application) {
            synchronized (DBS) {
                if (app != application) {
                    for (DbManagerImpl db : DBS.values()) {
                        db.getDatabase().close();
                    }
                    DBS.clear();
                }
                app = application;
            }
        }

        /** Accepted and ignored: this stand-in has no debug output. */
        public static void setDebug(boolean debug) {
        }
    }

    /** One open manager per database name; the first config given for a name wins. */
    public static DbManager getDb(DbManager.DaoConfig config) {
        synchronized (DBS) {
            DbManagerImpl db = DBS.get(config.getDbName());
            if (db == null || !db.isUsable(Ext.app)) {
                db = new DbManagerImpl(Ext.app, config);
                DBS.put(config.getDbName(), db);
            }
            return db;
        }
    }

    public static ViewInjector view() {
        return VIEW;
    }
}
