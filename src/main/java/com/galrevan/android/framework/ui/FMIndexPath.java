package com.galrevan.android.framework.ui;

/**
 * A section and a row in an FMListView; row -1 is the section's header.
 */
public class FMIndexPath {
    public int section = 0;
    public int row = 0;

    public FMIndexPath(int section, int row) {
        this.section = section;
        this.row = row;
    }

    public static FMIndexPath instance(int section, int row) {
        return new FMIndexPath(section, row);
    }
}
