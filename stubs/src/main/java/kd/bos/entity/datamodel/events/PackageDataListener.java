package kd.bos.entity.datamodel.events;

/** Stand-in for the host platform: listener of cells being shown. */
public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
