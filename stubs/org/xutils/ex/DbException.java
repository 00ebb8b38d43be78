// Stand-in for xUtils 3's DbException, doing the real work on android.database.sqlite / reflection.
package org.xutils.ex;

public class DbException extends Exception {
    public DbException(String message) {
        super(message);
    }

    public DbException(Throwable cause) {
        super(cause);
    }
}
