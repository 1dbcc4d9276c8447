/*
 * Exercises the archive number rule form, opened from the rule tree list or directly with a
 * CUS_TYPE parameter. Scripts click on segment rows of eafc_entryentity, feed picker results as
 * "return" maps, pick categories, and save and enable. The assertions read the transcript, mostly
 * the last model line, and count the stored rules through rules(). Store.reset and the numbering
 * seed run before each test, so the counts start from the seed.
 */
package kd.eafc.syset.formplugin.arcnumber;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Console;
import kd.bos.stub.Store;

/** N1: a number rule made from a tree node, its segments edited, saved and enabled. */
class CustomArcNumberBillPluginTest {

    @BeforeEach
    void seed() {
        Store.reset();
        Store.loadSeed("numbering/seed.yaml");
    }

    /**
     * Loads every stored rule with only the id; the tests use only the array length.
     */
    private static DynamicObject[] rules() {
        return BusinessDataServiceHelper.load("eafc_custom_arcnumber", "id", new QFilter[0]);
    }

    @Test
    void fileRuleFromTreeWithSegmentsPickersSaveAndEnable() {
        // Row indexes move as segments are added, so each rowfocus names a row as it stands after
        // the clicks before it. CUS_CURRENT_ROW in a "return" map tells the form which row
        // receives the picked value.
        String out = Console.run(String.join("\n",
                "list eafc_custom_arcnumber_list", "node treeview 1001", "op eafc_new",
                // a required segment can neither be deleted nor re-picked
                "rowfocus eafc_entryentity 0", "click eafc_delcard", "click eafc_fixval_show",
                // a new segment goes in front of the last one; a date segment gets its format
                "rowfocus eafc_entryentity 2", "click eafc_addcard", "set eafc_attributetype 3 2",
                "rowfocus eafc_entryentity 2", "click eafc_format",
                "return {'CUS_CURRENT_ROW':'2','number':'yyyy','format':'yyyy'}",
                // a preset-field segment picks from the fields not used yet
                "rowfocus eafc_entryentity 3", "click eafc_addcard", "set eafc_attributetype 1 3",
                "rowfocus eafc_entryentity 3", "click eafc_fixval_show",
                "return {'CUS_TYPE':'1','CUS_CURRENT_ROW':'3','number':'month','format':'月份'}",
                "rowfocus eafc_entryentity 3", "click eafc_delcard",
                "f7 eafc_business_mult", "pick eafc_business_mult 2001",
                "op save", "set eafc_length 8 3", "set eafc_initial 1 3", "set number R001", "op save",
                "op enable", "show"));
        // Creating a rule from tree node 1001 passes that node as CUS_TYPE.
        assertTrue(out.contains("open: eafc_custom_arcnumber params={\"CUS_TYPE\":\"1001\"}"), out);
        assertTrue(out.contains("tip: 编码一段 (必选) 不可删除"), out);
        assertTrue(out.contains("tip: 必选编码段不可改!"), out);
        assertTrue(out.contains("open: eafc_coderule_dateformat params={\"CUS_CURRENT_ROW\":\"2\",\"CUS_TYPE\":\"3\"}"), out);
        // The excluded list sent to the field picker holds the preset fields that other segments
        // already use, so one field cannot be chosen twice.
        assertTrue(out.contains("\"CUS_TYPE_1\":\"archivenum_file\",\"CUS_EXCLUDED_LIST\":[\"\",\"fonds_num\",\"piece_num\",\"category_num\"]"), out);
        // The category picker is limited to ids 2001 and 2002.
        assertTrue(out.contains("f7: eafc_business_mult list=eafc_business_type filter=[id in [2001, 2002]]"), out);
        // The first save lacks length and start value on row 3 and yields both errors; the second
        // save, after they are set, goes through.
        assertTrue(out.contains("error: 分录内的长度不能为空") && out.contains("error: 分录内的起止值格式不能为空"), out);
        // Only the last model line is read, which is the state after enable.
        String model = out.substring(out.lastIndexOf("model: "));
        assertTrue(model.contains("enable=1"), model);
        assertTrue(model.contains("eafc_labelapnum=编码三段 , eafc_attributetype=3, eafc_fixval_show=, eafc_fixval=,"
                + " eafc_fixval_set=, eafc_splitsign=, eafc_serialbasis=2, eafc_format=yyyy"), model);
        assertTrue(model.contains("eafc_labelapnum=编码四段 (必选), eafc_attributetype=1, eafc_fixval_show=件号, eafc_fixval=piece_num"), model);
        // The month segment was deleted, so none of its picked value may remain.
        assertFalse(model.contains("month"), model);
        // Saving the same form twice still leaves one stored rule.
        assertEquals(1, rules().length);
    }

    @Test
    void secondEnabledRuleOnTheSameCategoryAndSerialNotLastAreRefused() {
        // The first rule, on node 1001 with category 2001, is saved and enabled.
        Console.run(String.join("\n", "open eafc_custom_arcnumber CUS_TYPE=1001", "pick eafc_business_mult 2001",
                "set eafc_length 8 2", "set eafc_initial 1 2", "op save", "op enable"));
        String second = Console.run(String.join("\n", "open eafc_custom_arcnumber CUS_TYPE=1001",
                "pick eafc_business_mult 2001,2002", "set eafc_length 6 2", "set eafc_initial 1 2", "op save"));
        // The second rule shares category 2001 with the enabled one, so its save is refused and
        // the count stays 1.
        assertTrue(second.contains("error: 不能存在相同适用分类并且启用的规则"), second);
        assertEquals(1, rules().length);

        // On node 1003, the first save has a serial segment (type 4) at row 0 followed by a
        // fixed-value segment, and is refused. After row 0 is deleted and a serial is added at the
        // end, the save succeeds.
        String file = Console.run(String.join("\n", "open eafc_custom_arcnumber CUS_TYPE=1003",
                // deleting a segment while there is none does nothing
                "pick eafc_business_mult 2002", "show", "click eafc_delcard", "click eafc_addcard", "click eafc_addcard",
                "set eafc_attributetype 4 0", "set eafc_length 4 0", "set eafc_initial 1 0",
                "set eafc_attributetype 7 1", "set eafc_fixval_set FP 1", "op save",
                "delrow eafc_entryentity 0", "click eafc_addcard",
                "set eafc_attributetype 4 1", "set eafc_length 4 1", "set eafc_initial 1 1", "op save"));
        // show prints the sample text of the file number rule.
        assertTrue(file.contains("eafc_textfield=发票，默认规则示例，文件编号：3100213130_15659054（发票号+发票代码）"), file);
        assertFalse(file.contains("exception"), file);
        assertTrue(file.contains("error: 流水号后不能存在其他编码"), file);
        assertTrue(file.contains("saved: eafc_custom_arcnumber"), file);
        // The enabled rule and the file number rule are the two stored.
        assertEquals(2, rules().length);
    }
}
