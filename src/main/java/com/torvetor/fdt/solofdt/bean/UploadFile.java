/*
 * Records one file path or URL in the uploadfile table with an integer upload state; the URL is
 * the table's id column.
 */
package com.torvetor.fdt.solofdt.bean;

import kotlin.jvm.internal.Intrinsics;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "uploadfile")
public final class UploadFile {
    @Column(isId = true, name = "file_url")
    private String fileUrl;
    @Column(name = "upload_state", property = "NOT NULL")
    private int isUpload;
    /**
     * Has no column annotation, so it is kept only in memory and is false after the no-argument
     * constructor.
     */
    private boolean isSelected;

    public UploadFile() {
    }

    public UploadFile(String fileUrl, int isUpload) {
        Intrinsics.checkNotNullParameter(fileUrl, "fileUrl");
        this.fileUrl = fileUrl;
        this.isUpload = isUpload;
    }

    public final String getFileUrl() {
        return this.fileUrl;
    }

    public final boolean isSelected() {
        return this.isSelected;
    }

    /**
     * Returns the stored int state, not a boolean.
     */
    public final int isUpload() {
        return this.isUpload;
    }

    public final void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public final void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public final void setUpload(int isUpload) {
        this.isUpload = isUpload;
    }
}
