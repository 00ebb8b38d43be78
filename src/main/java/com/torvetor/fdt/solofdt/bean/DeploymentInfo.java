/*
 * Holds one deployment record that is stored as a row of the deployment table through xUtils
 * annotations, passed between Android components as a Parcelable, and placed on a map as a
 * clustering item. The Parcel constructor and writeToParcel must handle the same fields in the
 * same order. gap, dep_latitude and dep_longitude are not in that sequence, so a copy rebuilt from
 * a parcel has them at 0. getPosition builds the marker from latitude and longitude, not from the
 * dep_ pair.
 */
package com.torvetor.fdt.solofdt.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name="deployment")
public final class DeploymentInfo implements Parcelable,ClusterItem {
    /**
     * Android finds the creator through a public static field named CREATOR; the null argument
     * only selects the public constructor.
     */
    public static final DeploymentInfoCreator CREATOR = new DeploymentInfoCreator(null);
    @Column(name="ADSR_serial_no")
    private String adsR_serial_no;
    @Column(name="altitude",property="NOT NULL")
    private double altitude;
    @Column(name="Battery_sn")
    private String battery_sn;
    @Column(name="comment")
    private String comment;
    /**
     * sign is the column marked as the table's id, unlike the id field below, which is only marked
     * autoGen.
     */
    @Column(name="sign",isId=true,property="NOT NUll")
    private String sign;
    @Column(name="dep_latitude",property="NOT NULL")
    private double dep_latitude;
    @Column(name="dep_longitude",property="NOT NULL")
    private double dep_longitude;
    @Column(name="dep_operator")
    private String dep_operator;
    @Column(name="deployment_status",property="NOT NULL")
    private int deployment_status;
    @Column(name="deployment_time")
    private String deployment_time;
    /**
     * Stored with a database default of 0, but it is neither parcelled nor printed by toString.
     */
    @Column(name = "gap", property = "DEFAULT 0")
    private int gap;
    @Column(name="id",autoGen=true)
    private int id;
    @Column(name="latitude",property="NOT NULL")
    private double latitude;
    @Column(name="line_no",property="NOT NULL")
    private double line_no;
    @Column(name="longitude",property="NOT NULL")
    private double longitude;
    @Column(name="station_no",property="NOT NULL")
    private double station_no;
    @Column(name="upload_status",property="NOT NULL")
    private int upload_status;

    public static final class DeploymentInfoCreator implements Creator {
        private DeploymentInfoCreator() {
        }

        // Constructor taking the Kotlin default-constructor marker
        public DeploymentInfoCreator(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * The Kotlin check fails fast on a null parcel before any field is read.
         */
        public DeploymentInfo fromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new DeploymentInfo(parcel);
        }

        public DeploymentInfo[] createArray(int i) {
            return new DeploymentInfo[i];
        }

        /**
         * The Parcelable.Creator overrides return Object types and only delegate to the typed
         * fromParcel and createArray.
         */
        @Override // android.os.Parcelable.Creator
        public Object createFromParcel(Parcel parcel) {
            return fromParcel(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public Object[] newArray(int i) {
            return createArray(i);
        }
    }

    public DeploymentInfo() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: int, String, two doubles, five Strings with
     * an int after the second, three doubles, int. Changing one side alone shifts every later
     * value, for example reading a double where a String was written.
     */
    public DeploymentInfo(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "in");
        this.id = parcel.readInt();
        this.sign = parcel.readString();
        this.line_no = parcel.readDouble();
        this.station_no = parcel.readDouble();
        this.adsR_serial_no = parcel.readString();
        this.battery_sn = parcel.readString();
        this.deployment_status = parcel.readInt();
        this.deployment_time = parcel.readString();
        this.dep_operator = parcel.readString();
        this.comment = parcel.readString();
        this.longitude = parcel.readDouble();
        this.latitude = parcel.readDouble();
        this.altitude = parcel.readDouble();
        this.upload_status = parcel.readInt();
    }

    /**
     * 0 tells Android the parcelled data holds no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    public final String getAdsR_serial_no() {
        return this.adsR_serial_no;
    }

    public final double getAltitude() {
        return this.altitude;
    }

    public final String getBattery_sn() {
        return this.battery_sn;
    }

    public final String getComment() {
        return this.comment;
    }

    public final double getDep_latitude() {
        return this.dep_latitude;
    }

    public final double getDep_longitude() {
        return this.dep_longitude;
    }

    public final String getDep_operator() {
        return this.dep_operator;
    }

    public final int getDeployment_status() {
        return this.deployment_status;
    }

    public final String getDeployment_time() {
        return this.deployment_time;
    }

    public final int getGap() {
        return this.gap;
    }

    public final int getId() {
        return this.id;
    }

    public final double getLatitude() {
        return this.latitude;
    }

    public final double getLine_no() {
        return this.line_no;
    }

    public final double getLongitude() {
        return this.longitude;
    }

    /**
     * Gives the clustering library this item's position; latitude 31.2 and longitude 121.5 give
     * LatLng(31.2, 121.5). LatLng clamps latitude to -90..90 and wraps longitude into -180..180.
     */
    @Override // com.google.maps.android.clustering.ClusterItem
    public LatLng getPosition() {
        return new LatLng(this.latitude, this.longitude);
    }

    public final String getSign() {
        return this.sign;
    }

    public final double getStation_no() {
        return this.station_no;
    }

    public final int getUpload_status() {
        return this.upload_status;
    }

    public final void setAdsR_serial_no(String adsR_serial_no) {
        this.adsR_serial_no = adsR_serial_no;
    }

    public final void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public final void setBattery_sn(String battery_sn) {
        this.battery_sn = battery_sn;
    }

    public final void setComment(String comment) {
        this.comment = comment;
    }

    public final void setDep_latitude(double dep_latitude) {
        this.dep_latitude = dep_latitude;
    }

    public final void setDep_longitude(double dep_longitude) {
        this.dep_longitude = dep_longitude;
    }

    public final void setDep_operator(String dep_operator) {
        this.dep_operator = dep_operator;
    }

    public final void setDeployment_status(int deployment_status) {
        this.deployment_status = deployment_status;
    }

    public final void setDeployment_time(String deployment_time) {
        this.deployment_time = deployment_time;
    }

    public final void setGap(int gap) {
        this.gap = gap;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public final void setLine_no(double line_no) {
        this.line_no = line_no;
    }

    public final void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public final void setSign(String sign) {
        this.sign = sign;
    }

    public final void setStation_no(double station_no) {
        this.station_no = station_no;
    }

    public final void setUpload_status(int upload_status) {
        this.upload_status = upload_status;
    }

    /**
     * Shows only the parcelled fields; gap and the dep_ coordinates are left out.
     */
    public String toString() {
        return "DeploymentInfo{id=" + this.id + ", sign='" + this.sign + "', line_no='" + this.line_no + "', station_no='" + this.station_no + "', ADSR_serial_no='" + this.adsR_serial_no + "', Battery_sn='" + this.battery_sn + "', deployment_status=" + this.deployment_status + ", deployment_time='" + this.deployment_time + "', dep_operator='" + this.dep_operator + "', comment='" + this.comment + "', longitude=" + this.longitude + ", latitude=" + this.latitude + ", altitude=" + this.altitude + ", upload_status=" + this.upload_status + '}';
    }

    /**
     * Strings may be null here, since Parcel.writeString records null and readString gives it
     * back.
     */
    public void writeToParcel(Parcel parcel, int i) {
        Intrinsics.checkNotNullParameter(parcel, "dest");
        parcel.writeInt(this.id);
        parcel.writeString(this.sign);
        parcel.writeDouble(this.line_no);
        parcel.writeDouble(this.station_no);
        parcel.writeString(this.adsR_serial_no);
        parcel.writeString(this.battery_sn);
        parcel.writeInt(this.deployment_status);
        parcel.writeString(this.deployment_time);
        parcel.writeString(this.dep_operator);
        parcel.writeString(this.comment);
        parcel.writeDouble(this.longitude);
        parcel.writeDouble(this.latitude);
        parcel.writeDouble(this.altitude);
        parcel.writeInt(this.upload_status);
    }
}
