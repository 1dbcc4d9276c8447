package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import kd.bos.entity.datamodel.events.PackageDataListener;

/** Stand-in for the host platform: an entry grid (selected rows) */
public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        this.selectRows = rows;
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public List<PackageDataListener> getPackageDataListeners() {
        return packageDataListeners;
    }
}
