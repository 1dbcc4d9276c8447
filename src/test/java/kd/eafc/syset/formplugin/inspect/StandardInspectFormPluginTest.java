package kd.eafc.syset.formplugin.inspect;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Console;
import kd.bos.stub.Store;

/** Q4: the four-nature standard form is filled from the base rows of natures 1-4 and the link groups. */
class StandardInspectFormPluginTest {

    @Test
    void rowsPerNatureAndLinkGroups() {
        Store.reset();
        Store.loadSeed("inspect/inspect.yaml");
        String out = Console.run(String.join("\n", "open eafc_standard_inspect", "show"));
        assertTrue(out.contains("eafc_collect_group=收集组, eafc_archive_group=归档组, eafc_transfer_group=移交组, "
                + "eafc_long_save_group=长期保存组"), out);
        assertTrue(out.contains("eafc_entryentity1=[{id=") && out.contains("eafc_basedatafield1=9101, eafc_collect_link1=true, "
                + "eafc_archive_link1=true, eafc_transfer_link1=false, eafc_long_save_link1=false}]"), out);
        assertTrue(out.contains("eafc_basedatafield2=9201, eafc_collect_link2=false, eafc_archive_link2=true, eafc_transfer_link2=true"), out);
        assertTrue(out.contains("eafc_basedatafield3=9301,"), out);
        assertTrue(out.contains("eafc_basedatafield4=9401, eafc_collect_link4=true,"), out);
        // nature 5 has no entry of its own and is left out
        assertTrue(!out.contains("9501"), out);
    }
}
