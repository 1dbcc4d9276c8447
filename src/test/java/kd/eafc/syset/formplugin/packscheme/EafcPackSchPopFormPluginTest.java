/*
 * Tests the pack configuration popup by running Console scripts and then reading the popup's tree
 * entries from the form that Host holds as current. Most scripts start with CONFIGURE, which opens
 * scheme 901, focuses catalogue row 1 and opens the popup. Tests then add operations after it.
 * Each test reseeds the store. Some tests call seed() partway through to rerun a script from a
 * fresh state, because new row ids come from the reset sequence and captured ids then match again.
 */
package kd.eafc.syset.formplugin.packscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Console;
import kd.bos.stub.Host;
import kd.bos.stub.Store;

/** P2 and P3: the pack configuration eafc_packsch opened for the catalogue entry 9102 of scheme 901. */
class EafcPackSchPopFormPluginTest {

    /**
     * Focusing row 1 before donothing_setmatetpl chooses which catalogue entry's configuration the
     * popup opens.
     */
    private static final String CONFIGURE = "open eafc_packscheme 901\nrowfocus treeentryentity 1\nop donothing_setmatetpl\n";

    @BeforeEach
    void seed() {
        Store.reset();
        Store.loadSeed("pack/seed.yaml");
    }

    private static DynamicObjectCollection tree() {
        // Reads whatever form is current after the last Console.run. It gives the popup's tree
        // only when the script ended with the popup open.
        return Host.current().getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
    }

    private static String row(DynamicObject r) {
        // Joins seven fields with slashes. An empty valtakinglogic leaves two slashes side by
        // side, as in 电子文件封装包/701/1/A//false/false.
        return r.getString("signname") + "/" + r.getLong("sign") + "/" + r.getString("signtype") + "/" + r.getString("elementtype")
                + "/" + r.getString("valtakinglogic") + "/" + r.getBoolean("islist") + "/" + r.getBoolean("ismodify");
    }

    @Test
    void templateCopiedAndPresetRowsKept() {
        // Adding a second root and deleting a preset row are both refused. The tree is left with
        // exactly the three rows copied from the template.
        String out = Console.run(CONFIGURE + "op newentry\nrowfocus treeentryentity 2\nop deleteentry\n");
        assertTrue(out.contains("visible: newentry=false"), out);
        DynamicObjectCollection tree = tree();
        // Rows copied from the template keep ismodify false. Rows picked by the user in the later
        // tests show true.
        assertEquals(List.of("电子文件封装包/701/1/A//false/false", "文件信息/702/1/A//true/false", "题名/703/1/B/${title}/false/false"),
                tree.stream().map(EafcPackSchPopFormPluginTest::row).collect(Collectors.toList()));
        // new ids, children linked to the new parent rows
        assertEquals(0L, tree.get(0).getLong("pid"));
        // The pid values chain root to child to grandchild through the newly assigned ids. The
        // template's own ids 801 and 803 must not appear.
        assertEquals(tree.get(0).getLong("id"), tree.get(1).getLong("pid"));
        assertEquals(tree.get(1).getLong("id"), tree.get(2).getLong("pid"));
        assertTrue(tree.get(0).getLong("id") != 801L && tree.get(2).getLong("id") != 803L);
        assertEquals("B", tree.get(2).getString("dimension"));
        assertTrue(out.contains("tip: XML内容结构配置中已存在根节点，请选中父节点进行插入子级操作。\ncancel: newentry"), out);
        assertTrue(out.contains("tip: 选中行中包含系统预置元数据节点，不可以删除，请重新选择。\ncancel: deleteentry"), out);
    }

    @Test
    void rootChosenFromContainerSigns() {
        // Opens the popup directly with parameters and an empty bill instead of going through the
        // scheme. The tree starts empty, so newentry leads to a root pick, and after select 701
        // the tree holds one row.
        String out = Console.run("open eafc_packsch entryId=9104L type=2 ispackbybstype=false eafcBillId=\"\"\n"
                + "op newentry\nselect 701\nreturn\n");
        // The root picker is limited to elementtype A, and two seeded signs match it.
        assertTrue(out.contains("list: eafc_sign_select_list filter=[elementtype = A] rows=2"), out);
        assertEquals(List.of("电子文件封装包/701/1/A//false/true"), tree().stream().map(EafcPackSchPopFormPluginTest::row).collect(Collectors.toList()));
        assertEquals(0L, tree().get(0).getLong("pid"));
    }

    @Test
    void childrenInsertedFromSignsAndBillFields() {
        // Row 1 is focused again before insertentry, so the inserted rows become children of
        // tree.get(1).
        String insert = CONFIGURE + "rowfocus treeentryentity 1\nop insertentry\n";
        String listed = Console.run(insert + "op refresh\n");
        // The id of the bill-field row in the picker is captured here so the second run can select
        // it.
        Matcher m = Pattern.compile("row: (\\d+) number=billno name=单据编号 elementtype=B").matcher(listed);
        assertTrue(m.find());
        // the list keeps its bill's fields when it is refreshed
        assertEquals(2, listed.split("number=billno name=单据编号", -1).length - 1, listed);
        // the same run again (ids come from the reset sequence), now picking a sign and the bill's field
        seed();
        // select takes a comma list, here sign 702 and the captured bill-field row.
        String out = Console.run(insert + "select 702," + m.group(1) + "\nreturn\n");
        assertTrue(out.contains("number=eafc_amount name=金额 elementtype=B"), out);
        DynamicObjectCollection tree = tree();
        // The inserted rows follow the three template rows at indexes 3 and 4. The bill field has
        // sign 0 and a value expression that reads billno from eafc_bill.
        assertEquals(List.of("文件信息/702/2/A//true/true", "单据编号/0/2/B/${eafc_bill.billno!''}/false/true"),
                List.of(row(tree.get(3)), row(tree.get(4))));
        assertEquals(tree.get(1).getLong("id"), tree.get(3).getLong("pid"));
        assertEquals(tree.get(1).getLong("id"), tree.get(4).getLong("pid"));
    }

    @Test
    void packFlagCascadesAfterYesAndRevertsAfterNo() {
        // Row 1 has a child, so clearing its ispack raises a confirm. After Yes, its child row 2
        // is cleared too while the root stays true.
        Console.run(CONFIGURE + "rowfocus treeentryentity 1\nset ispack false 1\nanswer Yes\n");
        assertEquals(List.of(true, false, false), tree().stream().map(r -> r.getBoolean("ispack")).collect(Collectors.toList()));
        seed();
        // After No, row 1 goes back to true. Row 2 is then cleared on its own, which gives true,
        // true, false.
        String out = Console.run(CONFIGURE + "rowfocus treeentryentity 1\nset ispack false 1\nanswer No\n"
                + "rowfocus treeentryentity 2\nset ispack false 2\n");
        assertTrue(out.contains("confirm: 关闭封装按钮后，当前元数据以及子级元数据将一并关闭，是否继续？ [YesNo]"), out);
        // a row without children changes alone, with no confirm
        assertEquals(1, out.split("confirm: ", -1).length - 1, out);
        assertEquals(List.of(true, true, false), tree().stream().map(r -> r.getBoolean("ispack")).collect(Collectors.toList()));
    }

    @Test
    void saveStampsThePackEntry() {
        // The collapse operation prints the collapsed state. The save that follows stores an
        // eafc_packsch whose packid is the catalogue entry 9102.
        String out = Console.run(CONFIGURE + "op donothing_collapse\nop save\n");
        assertTrue(out.contains("collapse: treeentryentity=true"), out);
        DynamicObject[] saved = BusinessDataServiceHelper.load("eafc_packsch", "id", new QFilter[] {new QFilter("packid", "=", 9102L)});
        assertEquals(1, saved.length);
        // Every saved row is stamped with the same packentryid, so three rows give three copies of
        // 9102.
        assertEquals(List.of(9102L, 9102L, 9102L), saved[0].getDynamicObjectCollection("treeentryentity").stream()
                .map(r -> r.getLong("packentryid")).collect(Collectors.toList()));
        // opened again, the configuration is loaded rather than built from the templates
        Console.run(CONFIGURE);
        // Matching primary keys tells a load apart from a rebuild, because a rebuilt tree would
        // also have three rows.
        assertEquals(saved[0].getPkValue(), Host.current().getModel().getDataEntity().getPkValue());
        assertEquals(3, tree().size());
    }
}
