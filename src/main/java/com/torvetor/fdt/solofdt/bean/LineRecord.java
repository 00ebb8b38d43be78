/*
 * Maps one row of the linedb table, keyed by the numeric line_no, with an index text column.
 * lineNoText has no column annotation, so it lives only in memory and gets a value only from the
 * double constructor or its setter.
 */
package com.torvetor.fdt.solofdt.bean;

import kotlin.jvm.internal.Intrinsics;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "linedb")
public final class LineRecord {
    @Column(name = "index", property = "NOT NULL")
    private String index;
    private String lineNoText;
    @Column(isId = true, name = "line_no", property = "NOT NULL")
    private double line_no;

    public LineRecord() {
        this.index = "0";
        this.lineNoText = "";
    }

    /**
     * lineNoText becomes the decimal text of the number, so 105 gives "105.0".
     */
    public LineRecord(double line_no) {
        this.index = "0";
        this.lineNoText = "";
        this.line_no = line_no;
        this.lineNoText += String.valueOf(line_no);
    }

    /**
     * The name goes into index, not line_no, which stays 0.0 and leaves lineNoText empty.
     */
    public LineRecord(String lineName) {
        Intrinsics.checkNotNullParameter(lineName, "lineName");
        this.index = "0";
        this.lineNoText = "";
        this.index = lineName;
    }

    public final String getIndex() {
        return this.index;
    }

    public final String getLineNoText() {
        return this.lineNoText;
    }

    public final double getLine_no() {
        return this.line_no;
    }

    /**
     * This setter and setLineNoText reject null through the Kotlin check, so both strings are
     * never null once constructed.
     */
    public final void setIndex(String index) {
        Intrinsics.checkNotNullParameter(index, "<set-?>");
        this.index = index;
    }

    public final void setLineNoText(String lineNoText) {
        Intrinsics.checkNotNullParameter(lineNoText, "<set-?>");
        this.lineNoText = lineNoText;
    }

    public final void setLine_no(double line_no) {
        this.line_no = line_no;
    }
}
