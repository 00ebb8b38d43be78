/*
 * Carries a file's path, label and remark as a Java-serializable value; path and remark can be
 * read back, label can only be set.
 */
package com.torvetor.fdt.solofdt.bean;

import java.io.Serializable;

public final class FileInfo implements Serializable {
    private String label;
    private String path;
    private String remark;

    public final String getPath() {
        return this.path;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final String getRemark() {
        return this.remark;
    }

    public final void setPath(String path) {
        this.path = path;
    }

    public final void setRemark(String remark) {
        this.remark = remark;
    }
}
