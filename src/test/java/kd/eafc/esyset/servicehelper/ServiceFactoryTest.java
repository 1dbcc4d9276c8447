package kd.eafc.esyset.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.stub.Store;

/** A3: the permission upgrade, looked up by name as the host's upgrade does. */
class ServiceFactoryTest {

    @BeforeEach
    void reset() {
        Store.reset();
    }

    @AfterEach
    void version() {
        System.clearProperty("eafc.version");
    }

    private static UpgradeResult upgrade() {
        IUpgradeService service = (IUpgradeService) ServiceFactory.getService("PermissionUpgradeService");
        assertSame(service, ServiceFactory.getService("PermissionUpgradeService"));
        return service.afterExecuteSqlWithResult("1.0", "1", "sys", "upgrade.sql");
    }

    @Test
    void upgradeAppendsTheSevenPermissionRowsAboveVersionFive() {
        System.setProperty("eafc.version", "6.0.012");
        assertTrue(upgrade().isSuccess());
        List<Object[]> rows = PermissionServiceHelper.appliedUpgrades();
        Set<String> got = rows.stream().map(r -> r[0] + ":" + r[1] + ":" + r[2] + ":" + r[3] + ":" + ((Long[]) r[4])[0])
                .collect(Collectors.toSet());
        assertEquals(Set.of("fpy_scan_label_conf:47150e89000000ac:fpy_scan_label_conf:47156aff000000ac:3",
                "fpy_scan_label_conf:47150e89000000ac:fpy_scan_label_conf:0=KX5+QVF5+R:3",
                "eafc_inspect_schema:47150e89000000ac:eafc_inspect_schema:47156aff000000ac:3",
                "eafc_inspect_plan:47150e89000000ac:eafc_inspect_plan:47156aff000000ac:3",
                "eafc_custom_arcnumber:47150e89000000ac:eafc_custom_arcnumber:47156aff000000ac:3",
                "fpy_syset_orgmapp_bill:47150e89000000ac:fpy_syset_orgmapp_bill:47156aff000000ac:3",
                "eafc_invsm_aws_image:47150e89000000ac:eafc_invsm_aws_image:0=KX5+QVF5+R:3"), got);
        assertEquals(7, rows.size());
    }

    @Test
    void versionFiveOrAnUnreadableVersionUpgradesNothing() {
        System.setProperty("eafc.version", "5.0");
        assertTrue(upgrade().isSuccess());
        System.setProperty("eafc.version", "unknown");
        assertTrue(upgrade().isSuccess());
        assertTrue(PermissionServiceHelper.appliedUpgrades().isEmpty());
    }

    @Test
    void unknownServiceNameIsRefused() {
        KDBizException e = assertThrows(KDBizException.class, () -> ServiceFactory.getService("NoSuchService"));
        assertEquals("[NoSuchService]对应的服务实现未找到", e.getMessage());
    }
}
