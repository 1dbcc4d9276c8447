/*
 * Opens the archive org F7 list with and without isIncludeAllSub and checks the include-children
 * box and the cleared filter tip.
 */
package kd.eafc.syset.formplugin.org;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Console;
import kd.bos.stub.Store;

/** O6: the org F7 list ticks include-children on request and clears the filter hint. */
class EafcOrgF7ViewListFormPluginTest {

    @Test
    void includeAllSubTicksTheBox() {
        Store.reset();
        // Both opens run in one console script, so the two model dumps appear in a single
        // transcript.
        String out = Console.run("open eafc_arc_org_f7 isIncludeAllSub=true\nshow\nopen eafc_arc_org_f7\nshow");
        assertTrue(out.contains("property: filtercontainerap.tips=null"), out);
        // isIncludeAllSub=true ticks chkincludechild; without the parameter the box stays false.
        assertTrue(out.contains("model: eafc_arc_org_f7 {id=0, chkincludechild=true}"), out);
        assertTrue(out.contains("model: eafc_arc_org_f7 {id=0, chkincludechild=false}"), out);
    }
}
