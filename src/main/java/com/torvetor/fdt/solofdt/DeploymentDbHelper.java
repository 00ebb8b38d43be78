/*
 * Wraps one xUtils DbManager for deployment.db and offers queries and writes over three bean
 * tables: deployment stations (DeploymentInfo), line records (LineRecord) and upload files
 * (UploadFile). Callers reach the shared helper through holder.getInstance(), which builds the
 * DaoConfig and opens the database once; every later call reuses the same db field. Station
 * lookups work on line_no and station_no, with deployment_status 0 for pending and 1 for deployed.
 * Several queries build raw SQL with String.format to find pending stations lying between deployed
 * ones. Database methods catch failures, print them and fall back to null, false, 0, an empty list
 * or nothing instead of throwing.
 */
package com.torvetor.fdt.solofdt;

import android.database.Cursor;
import android.util.Log;

import com.torvetor.fdt.solofdt.bean.DeploymentInfo;
import com.torvetor.fdt.solofdt.bean.LineRecord;
import com.torvetor.fdt.solofdt.bean.UploadFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.xutils.DbManager;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.x;

public final class DeploymentDbHelper {
    /**
     * Companion-style holder; go through holder.getInstance() so that creating the singleton is
     * synchronized.
     */
    public static final InstanceHolder holder = new InstanceHolder(null);
    /**
     * Shared instance; it stays null until the holder creates it or setInstance assigns it
     * directly.
     */
    private static DeploymentDbHelper instance;
    private final DbManager db;
    /**
     * This initializer runs before the constructor body, so daoConfig is already set when the
     * constructor passes it to x.getDb.
     */
    private DbManager.DaoConfig daoConfig = createDaoConfig();

    private DeploymentDbHelper() {
        // Opens the database for this config; the open listener switches it to write-ahead logging
        // on open.
        DbManager dbManager = x.getDb(daoConfig);
        Intrinsics.checkNotNullExpressionValue(dbManager, "x.getDb(daoConfig)");
        this.db = dbManager;
    }

    /**
     * Public route for the holder to reach the private constructor; the marker argument is
     * ignored.
     */
    public DeploymentDbHelper(DefaultConstructorMarker marker) {
        this();
    }

    public static final class InstanceHolder {

        private InstanceHolder() {
        }

        public InstanceHolder(DefaultConstructorMarker marker) {
            this();
        }

        // Lazily creates the shared helper on first access.
        public final synchronized DeploymentDbHelper getInstance() {
            // The check and the creation run under this holder's lock, so two threads cannot both
            // build a helper. An instance stored earlier through setInstance is kept.
            if (DeploymentDbHelper.getInstance() == null) {
                DeploymentDbHelper.setInstance(new DeploymentDbHelper(null));
            }
            return DeploymentDbHelper.getInstance();
        }
    }

    /**
     * Not synchronized; assigning null makes the next holder.getInstance() build a fresh helper.
     */
    public static final void setInstance(DeploymentDbHelper deploymentDbHelper) {
        instance = deploymentDbHelper;
    }

    public static final DeploymentDbHelper getInstance() {
        return instance;
    }

    /**
     * The field initializer calls this while daoConfig is still null, so the first branch runs
     * there; later calls return the cached config. The upgrade listener does nothing when the
     * database version changes.
     */
    private final DbManager.DaoConfig createDaoConfig() {
        if (daoConfig == null) {
            daoConfig = new DbManager.DaoConfig()
                    .setAllowTransaction(true)
                    .setDbName("deployment.db")
                    .setDbVersion(1)
                    .setDbOpenListener(WalEnablingOpenListener.INSTANCE)
                    .setDbUpgradeListener(NoOpUpgradeListener.INSTANCE);
        }
        return daoConfig;
    }

    /**
     * Looks up the row whose primary key equals sign; returns null when the lookup throws
     * DbException.
     */
    public final DeploymentInfo findBySign(String sign) {
        Intrinsics.checkNotNullParameter(sign, "sign");
        try {
            return (DeploymentInfo) this.db.findById(DeploymentInfo.class, sign);
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * With upward true it looks up the line, otherwise down it. The result is the pending
     * stations (status 0) strictly between this station and the farthest deployed station (status
     * 1) within 20 stations. Example: station 100 with deployed stations at 105 and 112 returns
     * the pending numbers in (100, 112).
     */
    public final ArrayList<Double> getNearbyStationNos(DeploymentInfo deploymentInfo, boolean upward) {
        Intrinsics.checkNotNullParameter(deploymentInfo, "info");
        ArrayList<Double> arrayList = new ArrayList<>();
        try {
            String str;
            // Upward case: the subquery takes the largest deployed station in (s, s+20), and the
            // outer query keeps pending stations above s and below that maximum. If no deployed
            // station lies in that range, the subquery yields NULL, the comparison is never true
            // and no rows come back.
            if (upward) {
                // %f writes each value with six decimals, e.g. 100.5 becomes 100.500000, and
                // SQLite compares it as a number.
                String format = String.format("select station_no from deployment where deployment_status = 0 and line_no = %f and station_no > %f " +
                                "and station_no < (select max(station_no) from deployment where deployment_status = 1 and line_no = %f and station_no > %f and station_no < %f)", Arrays.copyOf(new Object[]{deploymentInfo.getLine_no(), deploymentInfo.getStation_no(), deploymentInfo.getLine_no(), deploymentInfo.getStation_no(), Double.valueOf(deploymentInfo.getStation_no() + ((double) 20))}, 5));
                Intrinsics.checkNotNullExpressionValue(format, "java.lang.String.format(format, *args)");
                str = format;
            } else {
                // Downward mirror: the bound is the smallest deployed station in (s-20, s). For s
                // = 100 with deployed stations at 95 and 88, this returns the pending stations in
                // (88, 100).
                String format2 = String.format("select station_no from deployment where deployment_status = 0 and line_no = %f and station_no < %f " +
                                "and station_no > (select min(station_no) from deployment where deployment_status = 1 and line_no = %f and station_no < %f and station_no > %f)", Arrays.copyOf(new Object[]{deploymentInfo.getLine_no(), deploymentInfo.getStation_no(), deploymentInfo.getLine_no(), deploymentInfo.getStation_no(), Double.valueOf(deploymentInfo.getStation_no() - ((double) 20))}, 5));
                Intrinsics.checkNotNullExpressionValue(format2, "java.lang.String.format(format, *args)");
                str = format2;
            }
            Cursor execQuery = this.db.execQuery(str);
            while (execQuery.moveToNext()) {
                arrayList.add(Double.valueOf(execQuery.getDouble(0)));
            }
            // Any exception is caught below, and the list is returned as far as it was filled,
            // possibly empty.
            execQuery.close();
        } catch (Exception e) {
        }
        return arrayList;
    }

    public final List<DeploymentInfo> findByLineNo(double lineNo) {
        try {
            // Rows of one line sorted by station_no in ascending order; returns null on
            // DbException.
            return this.db.selector(DeploymentInfo.class).where("line_no", "=", Double.valueOf(lineNo)).orderBy("station_no").findAll();
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * All bounds are inclusive, and the max argument comes before the min. A non-null lineNo also
     * limits results to that line_no.
     */
    public final List<DeploymentInfo> findInBounds(double maxLatitude, double minLatitude, double maxLongitude, double minLongitude, String lineNo) {
        try {
            if (lineNo != null) {
                // The latitude range and the longitude range are each grouped as a WhereBuilder
                // expression, and the two are joined with AND.
                return this.db.selector(DeploymentInfo.class).where(WhereBuilder.b("latitude", "<=", Double.valueOf(maxLatitude)).and("latitude", ">=", Double.valueOf(minLatitude)))
                        .and(WhereBuilder.b("longitude", "<=", Double.valueOf(maxLongitude)).and("longitude", ">=", Double.valueOf(minLongitude)))
                        .and("line_no", "=", lineNo).findAll();
            }
            return this.db.selector(DeploymentInfo.class).where(WhereBuilder.b("latitude", "<=", Double.valueOf(maxLatitude)).and("latitude", ">=", Double.valueOf(minLatitude)))
                    .and(WhereBuilder.b("longitude", "<=", Double.valueOf(maxLongitude)).and("longitude", ">=", Double.valueOf(minLongitude)))
                    .findAll();
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }

    public final List<DeploymentInfo> findPendingPage(int offset, int limit) {
        try {
            // Pending rows (status 0) in sign order; offset and limit page through them, e.g.
            // offset 20 with limit 10 gives rows 21 to 30.
            return this.db.selector(DeploymentInfo.class).where("deployment_status", "=", 0).orderBy("sign").offset(offset).limit(limit).findAll();
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }

    public final List<DeploymentInfo> findPageByLine(int offset, int limit, String lineNumStr) {
        Intrinsics.checkNotNullParameter(lineNumStr, "lineNumStr");
        try {
            // "All" drops the line filter. Any other value must parse as a double, or the
            // NumberFormatException passes the DbException handler and reaches the caller.
            if (!Intrinsics.areEqual(lineNumStr, "All")) {
                return this.db.selector(DeploymentInfo.class).where("line_no", "=", Double.valueOf(Double.parseDouble(lineNumStr)))
                        .orderBy("sign").offset(offset).limit(limit).findAll();
            }
            return this.db.selector(DeploymentInfo.class).orderBy("sign").offset(offset).limit(limit).findAll();
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }

    public final List<DeploymentInfo> searchByLineAndStation(String lineString, String pointString) {
        Intrinsics.checkNotNullParameter(pointString, "pointString");
        try {
            // Substring match on both columns through LIKE, so line "10" also matches 110 or 210.
            // An empty string matches every row.
            return this.db.selector(DeploymentInfo.class).where("line_no", "like", "%" + lineString + "%").and("station_no", "like", "%" + pointString + "%").findAll();
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }

    public final void deleteAllDeployments() {
        try {
            // Removes every DeploymentInfo row; a failure is only printed.
            this.db.delete(DeploymentInfo.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public final void markGap(double lineNo, List<Double> list) {
        Intrinsics.checkNotNullParameter(list, "snList");
        int size = list.size();
        // Each station gets its own UPDATE, and a failure on one is printed without stopping the
        // rest. An empty list does nothing.
        for (int i = 0; i < size; i++) {
            try {
                DbManager dbManager = this.db;
                String format = String.format("update deployment set gap = 1 where line_no = %f and station_no = %f", Arrays.copyOf(new Object[]{Double.valueOf(lineNo), list.get(i)}, 2));
                Intrinsics.checkNotNullExpressionValue(format, "java.lang.String.format(format, *args)");
                dbManager.execNonQuery(format);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    public final void saveLine(LineRecord lineRecord) {
        Intrinsics.checkNotNullParameter(lineRecord, "line");
        try {
            // Inserts the record, or replaces the existing row that has the same primary key.
            this.db.saveOrUpdate(lineRecord);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public final void saveDeployments(List<DeploymentInfo> list) {
        try {
            if (list != null) {
                // Logs only the size; the list goes to saveOrUpdate whether or not it is null.
                Log.e("DbHelper", "list.size():" + list.size());
            }
            this.db.saveOrUpdate(list);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public final boolean saveDeployment(DeploymentInfo deploymentInfo) {
        Intrinsics.checkNotNullParameter(deploymentInfo, "info");
        try {
            Log.d("DbHelper", "替换成功");
            // Returns true once saveOrUpdate completes and false on DbException.
            this.db.saveOrUpdate(deploymentInfo);
            return true;
        } catch (DbException e) {
            e.printStackTrace();
            Log.d("DbHelper", "替换失败");
            return false;
        }
    }

    public final boolean saveBindingId(UploadFile uploadFile) {
        Intrinsics.checkNotNullParameter(uploadFile, "bean");
        try {
            // Returns the library's result, or false when it throws DbException.
            return this.db.saveBindingId(uploadFile);
        } catch (DbException e) {
            e.printStackTrace();
            return false;
        }
    }

    public final ArrayList<Double> getGapStationNos(DeploymentInfo deploymentInfo) {
        Intrinsics.checkNotNullParameter(deploymentInfo, "point");
        ArrayList<Double> arrayList = new ArrayList<>();
        try {
            // First reads the status of the nearest station below this one on the same line. With
            // no lower station the cursor is empty and prevStatus stays 0.
            String format = String.format("select deployment_status from deployment where line_no = %f and station_no = (select max(station_no) from deployment where line_no = %f and station_no < %f)", Arrays.copyOf(new Object[]{deploymentInfo.getLine_no(), deploymentInfo.getLine_no(), deploymentInfo.getStation_no()}, 3));
            Intrinsics.checkNotNullExpressionValue(format, "java.lang.String.format(format, *args)");
            Cursor execQuery = this.db.execQuery(format);
            int nextStatus = 0;
            int prevStatus = execQuery.moveToNext() ? execQuery.getInt(0) : 0;
            execQuery.close();
            // Then reads the status of the nearest station above; a missing station also counts as
            // 0.
            String format2 = String.format("select deployment_status from deployment where line_no = %f and station_no = (select min(station_no) from deployment where line_no = %f and station_no > %f)", Arrays.copyOf(new Object[]{deploymentInfo.getLine_no(), deploymentInfo.getLine_no(), deploymentInfo.getStation_no()}, 3));
            Intrinsics.checkNotNullExpressionValue(format2, "java.lang.String.format(format, *args)");
            Cursor execQuery2 = this.db.execQuery(format2);
            if (execQuery2.moveToNext()) {
                nextStatus = execQuery2.getInt(0);
            }
            // Previous deployed, next not: collect pending stations from s inclusive down to just
            // above the lowest deployed station in (s-20, s). For s = 100 with 90 and 99 deployed,
            // the range is (90, 100].
            if (prevStatus == 1 && nextStatus != 1) {
                String format3 = String.format("select station_no from deployment where deployment_status = 0 and line_no = %f and station_no <= %f " +
                                "and station_no > (select min(station_no) from deployment where deployment_status = 1 and line_no = %f and station_no < %f and station_no > %f)",
                        Arrays.copyOf(new Object[]{deploymentInfo.getLine_no(), deploymentInfo.getStation_no(), deploymentInfo.getLine_no(), deploymentInfo.getStation_no(), Double.valueOf(deploymentInfo.getStation_no() - ((double) 20))}, 5));
                Intrinsics.checkNotNullExpressionValue(format3, "java.lang.String.format(format, *args)");
                Cursor execQuery3 = this.db.execQuery(format3);
                while (execQuery3.moveToNext()) {
                    arrayList.add(Double.valueOf(execQuery3.getDouble(0)));
                }
                execQuery3.close();
                execQuery2.close();
            } else if (prevStatus != 1 && nextStatus == 1) {
                String format4 = String.format("select station_no from deployment where deployment_status = 0 and line_no = %f and station_no >= %f " +
                                "and station_no  < (select max(station_no) from deployment where deployment_status = 1 and line_no = %f and station_no > %f and station_no < %f)",
                        Arrays.copyOf(new Object[]{deploymentInfo.getLine_no(), deploymentInfo.getStation_no(), deploymentInfo.getLine_no(), deploymentInfo.getStation_no(), Double.valueOf(deploymentInfo.getStation_no() + ((double) 20))}, 5));
                Intrinsics.checkNotNullExpressionValue(format4, "java.lang.String.format(format, *args)");
                Cursor execQuery4 = this.db.execQuery(format4);
                while (execQuery4.moveToNext()) {
                    arrayList.add(Double.valueOf(execQuery4.getDouble(0)));
                }
                execQuery4.close();
                execQuery2.close();
            } else {
                execQuery2.close();
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return arrayList;
    }

    public final List<DeploymentInfo> findCompletedPage(int offset, int limit) {
        try {
            // Deployed rows (status 1) in sign order, paged the same way as findPendingPage.
            return this.db.selector(DeploymentInfo.class).where("deployment_status", "=", 1).orderBy("sign").offset(offset).limit(limit).findAll();
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }

    public final List<LineRecord> searchLines(String str) {
        Intrinsics.checkNotNullParameter(str, "string");
        try {
            // Substring LIKE on line_no; an empty string returns every line record.
            return this.db.selector(LineRecord.class).where("line_no", "like", "%" + str + "%").findAll();
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }

    public final void deleteAllLines() {
        try {
            this.db.delete(LineRecord.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public final void saveBinding(UploadFile uploadFile) {
        Intrinsics.checkNotNullParameter(uploadFile, "bean");
        try {
            this.db.saveOrUpdate(uploadFile);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public final boolean markUploaded(List<DeploymentInfo> list) {
        Intrinsics.checkNotNullParameter(list, "list");
        int size = list.size();
        for (int i = 0; i < size; i++) {
            // Sets upload_status to 1 on each given bean before the write, so the objects in
            // memory change even if the update then fails.
            list.get(i).setUpload_status(1);
        }
        try {
            // Writes only the upload_status column of each row.
            this.db.update(list, "upload_status");
            return true;
        } catch (DbException e) {
            e.printStackTrace();
            return false;
        }
    }

    public final List<DeploymentInfo> findAllDeployments() {
        try {
            // Every deployment row in sign order; returns null on DbException.
            return this.db.selector(DeploymentInfo.class).orderBy("sign").findAll();
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }

    public final void saveUpload(UploadFile uploadFile) {
        Intrinsics.checkNotNullParameter(uploadFile, "uploadBean");
        try {
            this.db.saveOrUpdate(uploadFile);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public final DeploymentInfo findFirstDeployment() {
        try {
            // Returns the first row the library finds, without any ordering, or null on
            // DbException.
            return (DeploymentInfo) this.db.findFirst(DeploymentInfo.class);
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }

    public final List<DeploymentInfo> findPendingUpload() {
        try {
            // Deployed rows (status 1) that are not yet uploaded (upload_status 0), which is the
            // set markUploaded later flags.
            return this.db.selector(DeploymentInfo.class).where("deployment_status", "=", 1).and("upload_status", "=", 0).orderBy("sign").findAll();
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }

    public final List<UploadFile> findAllUploads() {
        try {
            List findAll = this.db.findAll(UploadFile.class);
            // Deletes records whose fileUrl no longer names an existing file, then queries again
            // so the result reflects the deletions.
            if (findAll != null && findAll.size() > 0) {
                Iterator it = findAll.iterator();
                while (it.hasNext()) {
                    UploadFile uploadFile = (UploadFile) it.next();
                    if (!new File(uploadFile.getFileUrl()).exists()) {
                        this.db.delete(uploadFile);
                    }
                }
            }
            return this.db.findAll(UploadFile.class);
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }

    public final List<LineRecord> findAllLines() {
        try {
            // Every line record, with no ordering; returns null on DbException.
            return this.db.findAll(LineRecord.class);
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }

    public final int countAll() {
        try {
            // A null first load gives 0; otherwise the count is the size of a second full load.
            List findAll = this.db.findAll(DeploymentInfo.class);
            if (findAll != null) {
                return this.db.findAll(DeploymentInfo.class).size();
            }
            return 0;
        } catch (DbException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public final int countPending() {
        try {
            List findAll = this.db.findAll(DeploymentInfo.class);
            if (findAll != null) {
                // The full load serves only as the null check; the count is the size of the
                // status-0 query.
                return this.db.selector(DeploymentInfo.class).where("deployment_status", "=", 0).findAll().size();
            }
            return 0;
        } catch (DbException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public final int countCompleted() {
        try {
            List findAll = this.db.findAll(DeploymentInfo.class);
            if (findAll != null) {
                // Same pattern as countPending, counting rows with status 1.
                return this.db.selector(DeploymentInfo.class).where("deployment_status", "=", 1).findAll().size();
            }
            return 0;
        } catch (DbException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
