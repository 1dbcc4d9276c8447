/*
 * Checks the tab form that hosts the connector list. It opens with the all tab, and each status
 * tab lists connectors filtered on enable. Rows are read from "row: " lines, sliced to the part of
 * the transcript after the chosen tab.
 */
package kd.eafc.syset.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.Console;
import kd.bos.stub.Store;

/** C1: the connector tabs show the eafc_connector_manage list filtered on enable. */
class ConnectorManageTabFormPluginTest {

    @BeforeEach
    void seed() {
        Store.reset();
        Store.loadSeed("view/connectors.yaml");
    }

    private static List<String> rows(String out) {
        // The transcript is split on any line break and only row lines are kept.
        return Arrays.stream(out.split("\\R")).filter(l -> l.startsWith("row: ")).collect(Collectors.toList());
    }

    @Test
    void allTabListsEveryConnectorAndStatusTabsFilterOnEnable() {
        // Opening the form shows the all tab, which lists all four seeded connectors.
        String open = Console.run("open eafc_connector_manage_tab\n");
        assertTrue(open.contains("open: eafc_connector_manage in=all_tab"), open);
        assertEquals(4, rows(open).size(), open);

        String online = Console.run("open eafc_connector_manage_tab\ntab tabap online_tab\n");
        // Cutting the transcript at the tab switch keeps the all tab's rows out of the count.
        String afterTab = online.substring(online.indexOf("in=online_tab"));
        assertTrue(afterTab.contains("filter=[enable = 1]"), online);
        assertEquals(List.of("row: 1001 number=SYS01 name=财务系统 enable=1", "row: 1004 number=SYS04 name=销售系统 enable=1"),
                rows(afterTab));

        String configuring = Console.run("open eafc_connector_manage_tab\ntab tabap configuring_tab\n");
        assertEquals(List.of("row: 1003 number=SYS03 name=采购系统 enable=2"),
                rows(configuring.substring(configuring.indexOf("in=configuring_tab"))));
    }

    @Test
    void reselectingATabReusesItsListAndShowsItAgainWithCurrentRows() {
        // The script takes 1001 offline from the online tab's own list, switches to the all tab,
        // and then returns to the online tab.
        String out = Console.run("open eafc_connector_manage_tab\n"
                + "tab tabap online_tab\n"
                + "use eafc_connector_manage_tab_1_online_tab\n"
                + "select 1001\n"
                + "op offline\n"
                + "use eafc_connector_manage_tab_1\n"
                + "tab tabap all_tab\n"
                + "tab tabap online_tab\n");
        // Splitting with limit -1 keeps trailing pieces, so the count is exact. A count of one
        // means the online list was created only once.
        assertEquals(1, out.split("in=online_tab", -1).length - 1, out);
        String last = out.substring(out.lastIndexOf("list: "));
        // The last list still uses the enable filter but shows one row, because 1001 is now
        // offline.
        assertTrue(last.startsWith("list: eafc_connector_manage filter=[enable = 1] rows=1"), out);
        assertEquals(List.of("row: 1004 number=SYS04 name=销售系统 enable=1"), rows(last));
    }
}
