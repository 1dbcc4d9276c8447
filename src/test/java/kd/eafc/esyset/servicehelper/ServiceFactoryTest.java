/*
 * Runs the console's upgrade command with PermissionUpgradeService looked up by name and checks
 * its output lines against the eafc.version system property. Each test sets the property and the
 * after-each hook clears it, and an unknown service name must produce an error.
 */
package kd.eafc.esyset.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.Console;

/** A3: the permission upgrade, looked up by name as the host's upgrade does. */
class ServiceFactoryTest {

    @AfterEach
    void version() {
        // The property is JVM-wide, so leaving it set would carry one test's version into the
        // next.
        System.clearProperty("eafc.version");
    }

    @Test
    void upgradeAppendsTheSevenPermissionRowsAboveVersionFive() {
        // A version above five must emit the seven permission lines; comparing them as a set
        // ignores their order.
        System.setProperty("eafc.version", "6.0.012");
        String[] out = Console.run("upgrade PermissionUpgradeService\n").split("\n");
        assertEquals("upgrade: PermissionUpgradeService success=true", out[0]);
        // Set.of(out) throws on duplicate elements, so a repeated output line also fails the test.
        assertEquals(Set.of("permission: fpy_scan_label_conf 47150e89000000ac -> fpy_scan_label_conf 47156aff000000ac [3]",
                "permission: fpy_scan_label_conf 47150e89000000ac -> fpy_scan_label_conf 0=KX5+QVF5+R [3]",
                "permission: eafc_inspect_schema 47150e89000000ac -> eafc_inspect_schema 47156aff000000ac [3]",
                "permission: eafc_inspect_plan 47150e89000000ac -> eafc_inspect_plan 47156aff000000ac [3]",
                "permission: eafc_custom_arcnumber 47150e89000000ac -> eafc_custom_arcnumber 47156aff000000ac [3]",
                "permission: fpy_syset_orgmapp_bill 47150e89000000ac -> fpy_syset_orgmapp_bill 47156aff000000ac [3]",
                "permission: eafc_invsm_aws_image 47150e89000000ac -> eafc_invsm_aws_image 0=KX5+QVF5+R [3]"),
                Set.of(out).stream().filter(l -> l.startsWith("permission: ")).collect(Collectors.toSet()));
        // Eight lines are the success line plus the seven permission lines, so no other output is
        // allowed.
        assertEquals(8, out.length);
    }

    @Test
    void versionFiveOrAnUnreadableVersionUpgradesNothing() {
        // A version of exactly 5.0 gives only the success line with its newline and nothing else.
        System.setProperty("eafc.version", "5.0");
        assertEquals("upgrade: PermissionUpgradeService success=true\n", Console.run("upgrade PermissionUpgradeService\n"));
        // A version that cannot be read gives the same bare success output.
        System.setProperty("eafc.version", "unknown");
        assertEquals("upgrade: PermissionUpgradeService success=true\n", Console.run("upgrade PermissionUpgradeService\n"));
    }

    @Test
    void unknownServiceNameIsRefused() {
        // Only containment is checked, with the unknown name in brackets in the error text.
        assertTrue(Console.run("upgrade NoSuchService\n").contains("error: [NoSuchService]对应的服务实现未找到"));
    }
}
