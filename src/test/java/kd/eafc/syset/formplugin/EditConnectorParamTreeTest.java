/*
 * Drives the connector editor form through scripted console commands with the shared run helper,
 * then reads results from the form model and from the printed tips. Each test starts from a reset
 * store loaded with the connedit seed, so every script opening connector 1101 sees the same saved
 * data. The tests cover the signature preview, which hashes or AES-GCM-encrypts the enabled
 * signature rows joined in order, and extraction rules added through a popup that follow renamed
 * response fields. They also cover the input and output previews with main-body marking, and edits
 * and deletions in the input parameter tree.
 */
package kd.eafc.syset.formplugin;

import static kd.eafc.syset.formplugin.EditConnectorFormPluginTest.model;
import static kd.eafc.syset.formplugin.EditConnectorFormPluginTest.run;
import static kd.eafc.syset.formplugin.EditConnectorFormPluginTest.tips;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.stub.Store;

/** C7-C9: signature preview, extraction rules and the parameter trees. */
class EditConnectorParamTreeTest {

    /**
     * Every script in this class starts with this line, so the form loads the seeded record rather
     * than a new one.
     */
    private static final String OPEN = "open eafc_edit_connector id=1101";

    @BeforeEach
    void seed() {
        // Clearing the store before loading the seed gives each test the same starting rows,
        // whatever an earlier test saved.
        Store.reset();
        Store.loadSeed("connedit/seed.yaml");
    }

    /**
     * Builds the expected hash result: the UTF-8 bytes are digested and written as hex, which
     * HexFormat.of() renders in lowercase.
     */
    private static String hex(String algorithm, String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void signaturePreviewHashesOrEncryptsTheEnabledRowsInOrder() throws Exception {
        // The seeded form previews MD5 of appIdsecret, so the two enabled rows are joined in row
        // order with no separator.
        String out = run(OPEN, "click signature_string_preview");
        assertEquals(hex("MD5", "appIdsecret"), model().getValue("signature_result"));

        run(OPEN, "set signature_algorithm SHA-256", "click signature_string_preview");
        assertEquals(hex("SHA-256", "appIdsecret"), model().getValue("signature_result"));
        // The lowercase name sha1 is still accepted as SHA-1, and disabling row 0 drops appId so
        // only secret is hashed.
        run(OPEN, "set signature_algorithm sha1", "set signature_enable false 0", "click signature_string_preview");
        assertEquals(hex("SHA-1", "secret"), model().getValue("signature_result"));

        // For AES the result is hex of a 12-byte IV, the ciphertext and a 16-byte GCM tag: 12 + 11
        // + 16 = 39, since appIdsecret is 11 bytes and GCM adds no padding.
        run(OPEN, "set signature_algorithm AES", "set signature_key k", "click signature_string_preview");
        byte[] all = HexFormat.of().parseHex((String) model().getValue("signature_result"));
        assertEquals(12 + 11 + 16, all.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Arrays.copyOf pads the one-byte key k with zero bytes to 16, giving an AES-128 key, and
        // the first 12 result bytes serve as the IV with a 128-bit tag.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf("k".getBytes(StandardCharsets.UTF_8), 16), "AES"),
                new GCMParameterSpec(128, Arrays.copyOf(all, 12)));
        // doFinal checks the tag over the remaining 27 bytes, so a different key derivation or
        // byte layout fails here instead of yielding a wrong string.
        assertEquals("appIdsecret", new String(cipher.doFinal(Arrays.copyOfRange(all, 12, all.length)), StandardCharsets.UTF_8));

        // Each of the three clicks is expected to add exactly one tip; the expected list below
        // fixes their order.
        out = run(OPEN, "set signature_algorithm RSA", "click signature_string_preview",
                "set signature_key null", "click signature_string_preview",
                "set signature_enable false 0", "set signature_enable false 1", "click signature_string_preview");
        // tips returns the tip messages in output order, so a list of exactly three shows that no
        // other command produced a tip.
        assertEquals(List.of("不支持的签名算法：RSA", "请先填写签名变量名。", "请至少启用一个签名变量。"), tips(out));
    }

    @Test
    void extractionRulesComeFromThePopupAndFollowRenamedResponseFields() {
        // The first click has no focused response row, and row 1 of each response tree already has
        // a rule, giving the duplicate tip twice. Focusing row 0 opens the popup; the variable
        // name body is confirmed, then row 1's response field is renamed to code2.
        String out = run(OPEN,
                "click btn_add_extraction_rules",
                "rowfocus resp_treeentryentity 1",
                "click btn_add_extraction_rules",
                "rowfocus resp_treeentryentity2 0",
                "click btn_add_extraction_rules2",
                "rowfocus resp_treeentryentity 0",
                "click btn_add_extraction_rules",
                "set variable_name body",
                "click btnok",
                "set resp_field code2 1");
        assertEquals(List.of("请先在响应参数分录中选择一行数据。", "该转换规则已存在，请勿重复添加。", "该转换规则已存在，请勿重复添加。"),
                tips(out));
        // The popup is opened with the focused field and its path, and its return value adds the
        // typed variable name; the console prints both as JSON.
        assertTrue(out.contains("open: eafc_add_extraction_rule params={\"extraction_field\":\"data\","
                + "\"rule_extracted_transform\":\"data\"}"), out);
        assertTrue(out.contains("closed: eafc_add_extraction_rule return={\"extraction_field\":\"data\","
                + "\"variable_name\":\"body\",\"rule_extracted_transform\":\"data\"}"), out);
        IDataModel m = model();
        // Row 0 is the rule that existed before the popup; renaming the response field under data
        // rewrites both its path, data.code2, and its field name.
        assertEquals("data.code2", m.getValue("rule_extracted_transform", 0));
        assertEquals("code2", m.getValue("rule_extracted_field", 0));
        // Row 1 is the rule added through the popup, with the variable name stored wrapped in
        // double braces.
        assertEquals("{{body}}", m.getValue("rule_extracted_variable", 1));
        assertEquals("data", m.getValue("rule_extracted_transform", 1));
    }

    @Test
    void previewsShowTheStructureAndTheMappedOutputTree() {
        // Marking without a focused row, marking non-array row 1 and previewing after row 0's flag
        // is cleared each give one tip; row 0 is then marked again before the collapse and expand
        // operations.
        String out = run(OPEN,
                "op preview_input_param_config_structure", "close",
                "op preview_out_param_config_tree", "close",
                "op mark_data_main_body",
                "rowfocus out_treeentryentity 1",
                "op mark_data_main_body",
                "set arc_cfg_out_main_body false 0",
                "op preview_out_param_config_tree",
                "rowfocus out_treeentryentity 0",
                "op mark_data_main_body",
                "op collapse_all_out", "op expand_all");
        // Preview JSON is printed with tab indentation and no space after each colon.
        assertTrue(out.contains("text: codeeditap={\n\t\"page\":100\n}"), out);
        assertTrue(out.contains("text: codeeditap={\n\t\"total\":2,\n\t\"data\":{\n\t\t\"records\":[\n\t\t\t{\n"
                + "\t\t\t\t\"billNo\":\"no_1\",\n\t\t\t\t\"amount\":100\n\t\t\t},\n\t\t\t{\n"
                + "\t\t\t\t\"billNo\":\"no_2\",\n\t\t\t\t\"amount\":200\n\t\t\t}\n\t\t]\n\t}\n}"), out);
        assertEquals(List.of("请先选择一行数据。", "只有数组类型才可标记为主体数据。", "请先标记主体数据行。"), tips(out));
        // collapse_all_out collapses only the output tree and the console then reports the
        // operation as cancelled; expand_all expands the input tree.
        assertTrue(out.contains("collapse: out_treeentryentity=true\ncancel: collapse_all_out\n"
                + "collapse: in_treeentryentity=false"), out);
        // Only row 0 ends marked: the refused attempt on row 1 left its flag false.
        assertEquals(Boolean.TRUE, model().getValue("arc_cfg_out_main_body", 0));
        assertEquals(Boolean.FALSE, model().getValue("arc_cfg_out_main_body", 1));

        // Opening the preview form directly, without a previewJson parameter, reports the missing
        // data as a tip.
        out = run("open eafc_preview_config");
        assertEquals(List.of("previewJson 参数为 null，插件未收到数据"), tips(out));
    }

    /**
     * Flattens the rows into field<node_path> pairs in entry order, so one string comparison
     * checks names, paths and order together.
     */
    private static String names(DynamicObjectCollection rows) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject r : rows) {
            sb.append(r.getString("list_cfg_in_field")).append('<').append(r.getString("node_path")).append('>');
        }
        return sb.toString();
    }

    /**
     * Row 1 is first named page, which clashes with sibling row 0, and is then renamed body. Row 2
     * exists because typing body as object added a child, and typing a as array adds items as row
     * 3. Inserting a child under page is refused, and the new row 4 gets a braced default.
     */
    private static final String[] TREE = {OPEN,
            "newrow in_treeentryentity",
            "set list_cfg_in_field page 1",
            "set list_cfg_in_field body 1",
            "set list_cfg_in_field_type object 1",
            "set list_cfg_in_field a 2",
            "set list_cfg_in_field_type array 2",
            "rowfocus in_treeentryentity 0",
            "op insertentry4",
            "newrow in_treeentryentity",
            "set list_cfg_in_field tail 4",
            "set list_default_value {{orgNo}} 4"};

    @Test
    void treeEditsCheckSiblingsAddChildrenAndDeleteWholeBranches() {
        String out = run(TREE);
        assertEquals(List.of("同级已存在相同字段名，请重新填写。", "只有对象类型才允许添加子节点。"), tips(out));
        IDataModel m = model();
        DynamicObjectCollection rows = m.getEntryEntity("in_treeentryentity");
        assertEquals("page<page>body<body>a<body.a>items<body.a.items>tail<tail>", names(rows));
        // pid links each child to its parent's id: a points to body, and items points to a.
        assertEquals(rows.get(1).get("id"), rows.get(2).get("pid"));
        assertEquals(rows.get(2).get("id"), rows.get(3).get("pid"));
        // A default written as {{orgNo}} is classed as a system variable, while object row body,
        // which has no default, shows a dash.
        assertEquals("系统变量", m.getValue("value_source", 4));
        assertEquals("-", m.getValue("value_source", 1));

        // Deleting row 3, the only child of array a, is refused, and its tip is the last line
        // printed. Deleting rows 1 and 4 together removes body with its whole subtree and tail,
        // leaving page.
        out = run(String.join("\n", TREE), "delrow in_treeentryentity 3", "delrow in_treeentryentity 1,4");
        assertTrue(out.endsWith("tip: 对象或数组类型必须至少有一条子数据。\n"), out);
        assertEquals("page<page>", names(model().getEntryEntity("in_treeentryentity")));
    }
}
