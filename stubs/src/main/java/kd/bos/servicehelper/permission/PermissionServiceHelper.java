package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.stub.Store;

/**
 * Stand-in for the host platform: permission item upgrades. Each row is
 * {@code {entity, old item, entity, new item, Long[] strategy entry ids}}; the rows taken are
 * kept (until {@code Store.reset()}) and can be read back.
 */
public class PermissionServiceHelper {

    private static final List<Object[]> APPLIED = Collections.synchronizedList(new ArrayList<>());

    static {
        Store.onReset(APPLIED::clear);
    }

    private PermissionServiceHelper() {
    }

    public static void appendPermItemAuthUpgrade(List<Object[]> oldEntPerItem2NewMapList, String appId) {
        for (Object[] row : oldEntPerItem2NewMapList) {
            if (row == null || row.length < 4 || row[0] == null || row[1] == null || row[2] == null || row[3] == null) {
                throw new IllegalArgumentException("权限项升级数据不完整");
            }
            APPLIED.add(row.clone());
        }
    }

    /** Stand-in internal: the upgrade rows taken so far. */
    public static List<Object[]> appliedUpgrades() {
        return new ArrayList<>(APPLIED);
    }
}
