/*
 * Drives the pack scheme form for scheme 901 through Console scripts and checks its printed tips,
 * cancels, opened forms, combo choices and picker filters. After that it checks the model of the
 * current form or the stored records. The cases covered are: the refused save and delete of the
 * root, the fixed order of checks before the configuration popup opens, the side effects of field
 * changes, a preset scheme that opens read-only, and a save that passes. Each test starts from a
 * fresh pack seed.
 */
package kd.eafc.syset.formplugin.packscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Console;
import kd.bos.stub.Host;
import kd.bos.stub.Store;

/** P1 and P4: the pack scheme form (scheme 901 packs by category PZ, file dimension) and its save. */
class EafcPackSchemeFormPluginTest {

    private static final String OPEN = "open eafc_packscheme 901\n";

    @BeforeEach
    void seed() {
        Store.reset();
        Store.loadSeed("pack/seed.yaml");
    }

    @Test
    void openSaveDeleteAndConfigure() {
        // The first save is refused, and row 0, the root, cannot be deleted. Deleting row 2
        // succeeds and removes its stored configuration. Configuring row 1 then opens the popup.
        String out = Console.run(OPEN + "show\nop save\n"
                + "rowfocus treeentryentity 0\nop pack_deleteentry\n"
                + "rowfocus treeentryentity 2\nop pack_deleteentry\n"
                + "rowfocus treeentryentity 1\nop donothing_setmatetpl\n");
        // show prints each tree entry. The root row has pid 0, seq 1 and type 1.
        assertTrue(out.contains("id=9101, seq=1, pid=0, name=根目录, type=1, extension=, associatedbstype=null, naminglogic=6, namingmethod=A}"), out);
        assertTrue(out.contains("tip: 封装维度为文件时，包结构中不可以包含类型“案卷元数据文件”。\ncancel: save"), out);
        assertTrue(out.contains("tip: 操作数据中有包结构根节点，不可以删除。\ncancel: pack_deleteentry"), out);
        // the deleted entry's configuration goes with it; the others stay
        assertNull(BusinessDataServiceHelper.loadSingle(951L, "eafc_packsch"));
        assertTrue(BusinessDataServiceHelper.loadSingle(952L, "eafc_packsch") != null);
        // The popup receives the entry id, the scheme type, ispackbybstype and the bill entity as
        // JSON parameters.
        assertTrue(out.contains("open: eafc_packsch params={\"entryId\":9102,\"type\":\"3\",\"ispackbybstype\":true,\"eafcBillId\":\"eafc_bill\"}"), out);
        assertEquals(OperationStatus.EDIT, Host.current().getFormShowParameter().getStatus());
    }

    @Test
    void configureChecksInOrder() {
        // Each step triggers exactly one check. Rows 0 and 3 fail on the suffix. Clearing row 3's
        // extension asks for a suffix first. Row 4 lacks its associated category until 603 is set,
        // and then the popup opens for entry 9105. After close, clearing businesstype asks for the
        // category.
        String out = Console.run(OPEN + "rowfocus treeentryentity 0\nop donothing_setmatetpl\n"
                + "rowfocus treeentryentity 3\nop donothing_setmatetpl\n"
                + "set extension null 3\nop donothing_setmatetpl\n"
                + "set genbypiece 2\nrowfocus treeentryentity 4\nop donothing_setmatetpl\n"
                + "set associatedbstype 603 4\nop donothing_setmatetpl\nclose\n"
                + "set businesstype null\nop donothing_setmatetpl\n");
        // startsWith fixes the exact order of the messages, so moving one check ahead of another
        // breaks this test. The collapse line is printed when the scheme opens.
        assertTrue(out.startsWith("open: eafc_packscheme pk=901 params={}\ncollapse: treeentryentity=false\n"
                + "tip: 只有文件后缀为.eep/.xml的文件可以进行配置。\ncancel: donothing_setmatetpl\n"
                + "tip: 只有文件后缀为.eep/.xml的文件可以进行配置。\ncancel: donothing_setmatetpl\n"
                + "tip: 请先选择文件后缀。\ncancel: donothing_setmatetpl\n"
                + "tip: 请先选择被关联文件类别。\ncancel: donothing_setmatetpl\n"
                + "open: eafc_packsch params={\"entryId\":9105,\"type\":\"3\",\"ispackbybstype\":true,\"eafcBillId\":\"eafc_invoice\"}"), out);
        // The category check still runs after the popup has been closed.
        assertTrue(out.endsWith("closed: eafc_packsch\ntip: 请先选择适用类别。\ncancel: donothing_setmatetpl\n"), out);
    }

    @Test
    void fieldChangesAndPickerFilters() {
        // Each type change on row 3 prints the extension combo. The f7 steps print picker filters
        // for several businesstype and dimension states, and one with businesstype cleared.
        String out = Console.run(OPEN + "set associatedbstype 603 4\nset associatedbstype 603 3\n"
                + "set type 3 3\nset type 2 3\n"
                + "f7 businesstype\nf7 associatedbstype 4\n"
                + "set businesstype 602\nf7 associatedbstype 4\nset dimension A\nf7 businesstype\n"
                + "set businesstype 604\nf7 associatedbstype 4\nset businesstype null\nf7 associatedbstype 4\n");
        // Type 3 narrows the suffix choices to 2 and 3, and type 2 brings back all four.
        assertTrue(out.contains("combo: extension=2,3\ncombo: extension=1,2,3,4\n"), out);
        assertTrue(out.contains("f7: businesstype list=eafc_business_type filter=[] "), out);
        assertTrue(out.contains("f7: associatedbstype list=eafc_business_type filter=[eafc_fcategory_code in [PZ, DY, FP, HD]]"), out);
        assertTrue(out.contains("f7: associatedbstype list=eafc_business_type filter=[eafc_fcategory_code in [DY, FP, HD]]"), out);
        assertTrue(out.contains("f7: businesstype list=eafc_business_type filter=[eafc_fcategory_code not in [DY, FP, HD]]"), out);
        assertTrue(out.contains("f7: associatedbstype list=eafc_business_type filter=[] "), out);
        // With businesstype empty, the associatedbstype picker is cancelled with a tip and no list
        // is opened.
        assertTrue(out.endsWith("tip: 请先选择适用类别。\ncancel: f7 associatedbstype\n"), out);
        // a category change clears the associated category of the catalogue rows only
        DynamicObject scheme = Host.current().getModel().getDataEntity(true);
        // Row 4 lost the 603 that was set at the start of the script, while row 3 keeps it.
        assertNull(scheme.getDynamicObjectCollection("treeentryentity").get(4).get("associatedbstype"));
        assertEquals(603L, scheme.getDynamicObjectCollection("treeentryentity").get(3).getLong("associatedbstype_id"));
    }

    @Test
    void presetSchemeOpensReadOnly() {
        // Scheme 902 opens in VIEW status, so the later field edit is reported as an error instead
        // of being applied.
        String out = Console.run("open eafc_packscheme 902\nset dimension A\n");
        assertTrue(out.endsWith("status: eafc_packscheme VIEW\nerror: eafc_packscheme is in VIEW status\n"), out);
    }

    @Test
    void saveStoresTheScheme() {
        // With dimension A and businesstype 602, the save succeeds and stores all five tree
        // entries.
        String out = Console.run(OPEN + "set dimension A\nset businesstype 602\nop save\n");
        assertTrue(out.contains("saved: eafc_packscheme 901"), out);
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(901L, "eafc_packscheme");
        assertEquals("A", saved.getString("dimension"));
        assertEquals(602L, saved.getLong("businesstype_id"));
        assertEquals(5, saved.getDynamicObjectCollection("treeentryentity").size());
        // The saved root entry carries a non-empty naminglogic.
        assertFalse(saved.getDynamicObjectCollection("treeentryentity").get(0).getString("naminglogic").isEmpty());
    }
}
