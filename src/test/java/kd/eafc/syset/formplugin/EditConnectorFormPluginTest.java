/*
 * Edits connectors through the step form: a new connector built across the three guide steps,
 * required-field checks on save, and reopening a stored connector into its dynamic tabs. It also
 * covers archive cards and auxiliary data-source and file-server tabs. The helpers run scripts,
 * load records by field, collect tips in order, and read the model of the form left current by the
 * last run.
 */
package kd.eafc.syset.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Console;
import kd.bos.stub.Host;
import kd.bos.stub.Store;

/** C2-C5: new connector, reopen, archive cards, auxiliary data sources and file servers. */
class EditConnectorFormPluginTest {

    @BeforeEach
    void seed() {
        // The store is reset before loading, so records saved by one test never reach another.
        Store.reset();
        Store.loadSeed("connedit/seed.yaml");
    }

    static String run(String... lines) {
        return Console.run(String.join("\n", lines));
    }

    static DynamicObject one(String entity, String field, Object value) {
        // Loads the record of the entity whose field equals the value, using loadSingle.
        return BusinessDataServiceHelper.loadSingle(entity, new QFilter[] {new QFilter(field, "=", value)});
    }

    static DynamicObject[] all(String entity, String field, Object value) {
        // Loads only ids, so the tests can count matching records.
        return BusinessDataServiceHelper.load(entity, "id", new QFilter[] {new QFilter(field, "=", value)});
    }

    /**
     * Collects tip text in transcript order, with the five-character "tip: " prefix removed.
     */
    static List<String> tips(String out) {
        List<String> tips = new ArrayList<>();
        for (String line : out.split("\n")) {
            if (line.startsWith("tip: ")) {
                tips.add(line.substring(5));
            }
        }
        return tips;
    }

    static IDataModel model() {
        // Returns the model of the form that is current after the last run.
        return Host.current().getModel();
    }

    @Test
    void newConnectorFromTheListIsSavedStepByStep() {
        // The script fills and saves the first step, then adds an archive card and saves, then
        // adds an auxiliary interface and a file server and saves. Closing the form returns to the
        // list.
        String out = run(
                "list eafc_connector_manage",
                "op new_add",
                "set system_number SYS21", "set system_name 报销系统", "set service_address 127.0.0.1",
                "set port 18081", "set transmission_protocol 1",
                "set auth_method_radio_group customToken",
                "set auth_datasource_number AUTH21", "set auth_datasource_name 令牌",
                "set auth_interface_type 1", "set auth_request_method 2", "set auth_request_address /auth",
                "newrow first_treeentryentity",
                "set first_parameter_name appId 0", "set first_field_type string 0", "set first_default_value app21 0",
                "set cus_token_interface /token", "set cus_token_request_method 2",
                "set list_datasource_number LIST21", "set list_datasource_name 报销单清单",
                "set list_interface_type 1", "set list_request_method 1", "set list_request_address /bills",
                "op btn_save",
                "tab guidecontent tabpageap2",
                "click btn_add_data_type",
                "set content_code BX01", "set content_name 报销单", "set content_type 840001",
                "op btn_save",
                "tab guidecontent tabpageap3",
                "click btn_add_interface",
                "set datasource_number AUX21", "set datasource_name 部门映射", "set datasource_type 9004",
                "set interface_type 1", "set request_method 2", "set request_address /depts",
                "click btn_add_file_server",
                "set file_server_number FS21", "set file_server_name 档案服务器", "set file_server_type 1",
                "set connection_cfg_ip 127.0.0.1", "set connection_cfg_port 2121",
                "set connection_cfg_login_user u", "set connection_cfg_password p",
                "op btn_save",
                "close");
        // No tip at all means every save passed its checks.
        assertEquals(List.of(), tips(out), out);
        assertTrue(out.contains("success: 已配置完成的节点，保存成功。"), out);
        // The new connector appears in the list at enable "2".
        assertTrue(out.contains("row: ") && out.contains("number=SYS21 name=报销系统 enable=2"), out);

        DynamicObject sys = one("eafc_im_system", "number", "SYS21");
        assertEquals("customToken", sys.getString("authentication_method"));
        assertEquals(18081, sys.getInt("eafc_port"));
        Object pk = sys.getPkValue();
        DynamicObject auth = one("eafc_im_ds", "number", "AUTH21");
        assertEquals(pk, auth.getDynamicObject("group").getPkValue());
        assertEquals("/token", auth.getString("cus_token_interface"));
        assertEquals("app21", auth.getDynamicObjectCollection("eafc_entryentity_in").get(0).getString("eafc_default_value"));
        DynamicObject list = one("eafc_im_ds", "number", "LIST21");
        // the list input rows come from the data-list type template (number 2)
        assertEquals(2, list.getDynamicObjectCollection("eafc_entryentity_in").size());
        DynamicObject content = one("eafc_im_content", "number", "BX01");
        assertEquals(pk, content.getDynamicObject("group").getPkValue());
        assertEquals("1", content.getString("eafc_file_archivetype"));
        // The archive card gets archive type "1" and two entry rows, although the script fills no
        // rows.
        assertEquals(2, content.getDynamicObjectCollection("eafc_entryentity").size());
        DynamicObject aux = one("eafc_im_ds", "number", "AUX21");
        // Choosing type 9004 stores the type record numbered "4". The first input row is preset to
        // keyword.
        assertEquals("4", aux.getDynamicObject("eafc_im_dstype").getString("number"));
        assertEquals("keyword", aux.getDynamicObjectCollection("eafc_entryentity_in").get(0).getString("eafc_req_param_name"));
        DynamicObject fs = one("eafc_im_fs", "number", "FS21");
        assertEquals(pk, fs.getDynamicObject("group").getPkValue());
        assertEquals(2121, fs.getInt("eafc_fs_port"));
    }

    @Test
    void saveStopsAtTheFirstMissingValueInOrder() {
        // Each save adds one more value, so each tip names the next missing field in order.
        String out = run(
                "open eafc_edit_connector",
                "op btn_save",
                "set system_number SYS11", "op btn_save",
                "set system_name 重复", "op btn_save",
                "set service_address 127.0.0.1", "op btn_save",
                "set transmission_protocol 1", "op btn_save",
                "set auth_datasource_number A", "set auth_datasource_name A", "set auth_interface_type 2",
                "set auth_request_method 2", "op btn_save",
                "set auth_method_radio_group no_auth", "set startup_signature true", "op btn_save",
                "set startup_signature false", "op btn_save");
        // Interface type 2 asks for a SOAP protocol. After switching to no_auth that check no
        // longer fires, but startup_signature then needs an algorithm. The final save reaches the
        // duplicate check on SYS11.
        assertEquals(List.of("请填写系统编码。", "请填写系统名称。", "请填写服务器地址。", "请选择传输协议。",
                "请填写授权数据源编码。", "请选择授权SOAP协议。", "请选择签名算法。", "系统编码\"SYS11\"已存在，请更换。"),
                tips(out));
        // Only the seeded SYS11 exists, so no attempt saved anything.
        assertEquals(1, all("eafc_im_system", "number", "SYS11").length);
    }

    @Test
    void reopeningFillsEveryStepAndAnUntouchedSaveKeepsTheStatus() {
        // Reopening adds one tab per stored record, keyed by prefix and id.
        String out = run("open eafc_edit_connector id=1101");
        assertTrue(out.contains("tabs added: tabap1 archive_dyn_tab_1161(记账凭证)"), out);
        assertTrue(out.contains("tabs added: tabap aux_ds_1113(科目映射)"), out);
        assertTrue(out.contains("tabs added: tabap aux_fs_1151(影像服务器)"), out);
        // The model is read after reopening, so these values come from the stored connector.
        IDataModel m = model();
        assertEquals("SYS11", m.getValue("system_number"));
        assertEquals("customToken", m.getValue("auth_method_radio_group"));
        assertEquals("AUTH11", m.getValue("auth_datasource_number"));
        assertEquals("/token2", m.getValue("token_second_interface"));
        assertEquals(2, m.getEntryEntity("signature_entryentity").size());
        assertEquals("data.code", m.getValue("rule_extracted_transform", 0));
        assertEquals("LIST11", m.getValue("list_datasource_number"));
        assertEquals("{{token}}", m.getValue("list_parameter_value", 0));
        assertEquals("CT11", m.getValue("content_code"));
        assertEquals("list.no", m.getValue("arc_cfg_out_node_path", 1));
        assertEquals("AUX11", m.getValue("datasource_number"));
        assertEquals("6001", m.getValue("request_default_value", 0));

        // Moving to the third step and picking the file-server tab makes the file-server panel
        // visible and loads FS11.
        out = run("open eafc_edit_connector id=1101", "tab guidecontent tabpageap3", "tab tabap aux_fs_1151");
        assertEquals("FS11", model().getValue("file_server_number"));
        assertTrue(out.contains("visible: file_server_tab=true"), out);

        // An untouched save keeps enable "0", while editing the name resets it to "2".
        run("open eafc_edit_connector id=1101", "op btn_save");
        assertEquals("0", one("eafc_im_system", "id", 1101L).getString("enable"));
        run("open eafc_edit_connector id=1101", "set system_name 财务系统二", "op btn_save");
        assertEquals("2", one("eafc_im_system", "id", 1101L).getString("enable"));
    }

    @Test
    void archiveCardsAreAddedCopiedAndDeletedAfterConfirm() {
        String out = run(
                "open eafc_edit_connector",
                "click btn_add_data_type");
        // A connector that has not been saved yet cannot take an archive card.
        assertEquals(List.of("请先保存连接器后再新增归档配置。"), tips(out));

        out = run(
                "open eafc_edit_connector id=1101",
                "tab guidecontent tabpageap2",
                "click btn_add_data_type",
                "tab tabap1 archive_dyn_tab_1161",
                "set content_code CT12", "set content_name 收款单", "set content_type 840001",
                "op btn_save",
                "click btn_copy_data_type");
        // The transcript contains a content-code tip as well as the copy success.
        assertTrue(out.contains("tip: 请填写内容编码。"), out);
        assertTrue(out.contains("success: 归档配置复制成功。"), out);
        DynamicObject added = one("eafc_im_content", "number", "CT12");
        // The card saved as CT12 gets append archive type "1".
        assertEquals("1", added.getString("eafc_append_archivetype"));
        DynamicObject copy = one("eafc_im_content", "number", "CT12_copy");
        // The copy is named with a _copy suffix and carries both entry rows.
        assertEquals(2, copy.getDynamicObjectCollection("eafc_entryentity").size());

        // The copied card's tab is opened by its id. Answering No keeps the card; the second click
        // with Yes deletes it.
        out = run(
                "open eafc_edit_connector id=1101",
                "tab tabap1 archive_dyn_tab_" + copy.getPkValue(),
                "click btn_delete_data_type",
                "answer No",
                "click btn_delete_data_type",
                "answer Yes");
        assertTrue(out.contains("confirm: 确认删除当前归档配置？删除后不可恢复。"), out);
        assertTrue(out.contains("success: 归档配置删除成功。"), out);
        assertEquals(null, one("eafc_im_content", "number", "CT12_copy"));
        // The card CT11 is not deleted along with the copy.
        assertNotNull(one("eafc_im_content", "number", "CT11"));
    }

    private static String tabKey(String out, String prefix) {
        // Returns the first tab key in the transcript with the prefix and digits, and fails if
        // there is none.
        Matcher m = Pattern.compile("tabs added: tabap (" + prefix + "\\d+)").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    @Test
    void auxiliaryTabsPresetTheirTypeAndAreDeletedWithTheirRecords() {
        // The picker is filtered to type numbers 3, 4 and 5. Picking twice leaves the presets of
        // the last pick.
        String out = run(
                "open eafc_edit_connector id=1101",
                "tab guidecontent tabpageap3",
                "f7 datasource_type",
                "pick datasource_type 9003",
                "pick datasource_type 9004");
        assertTrue(out.contains("filter=[number in [3, 4, 5]]"), out);
        assertEquals("keyword", model().getValue("request_field_name", 0));
        assertEquals("value", model().getValue("response_field_name", 0));

        // The script sets file-server type 4, then 2. It deletes the new tab, deletes the stored
        // server after confirming, and then adds an interface and a file server.
        out = run(
                "open eafc_edit_connector id=1101",
                "tab guidecontent tabpageap3",
                "click btn_add_file_server",
                "set file_server_type 4",
                "set file_server_type 2",
                "click btn_delete",
                "tab tabap aux_fs_1151",
                "click btn_delete",
                "answer Yes",
                "click btn_add_interface",
                "click btn_add_file_server");
        String fsTab = tabKey(out, "aux_fs_");
        // Changing the type switches which connection fields are visible.
        assertTrue(out.contains("visible: file_server_mount_point=true"), out);
        assertTrue(out.contains("visible: connection_cfg_ip,connection_cfg_port,connection_cfg_login_user,"
                + "connection_cfg_password,connection_cfg_bucket=true"), out);
        // The tab found by tabKey is hidden.
        assertTrue(out.contains("visible: " + fsTab + "=false"), out);
        assertTrue(out.contains("confirm: 确认删除该配置？删除后数据将无法恢复。"), out);
        assertTrue(out.contains("tip: 辅助接口-数据源：请填写数据源编号。"), out);
        // No file server remains under 1101.
        assertEquals(0, all("eafc_im_fs", "group", 1101L).length);
        // The stored data source 1113 is left alone.
        assertNotNull(one("eafc_im_ds", "id", 1113L));
    }

    @Test
    void anEditedAuxTabLosesItsTestResultEvenAfterSwitchingTabs() {
        // The edited request address survives a switch to another tab and back before the save.
        run("open eafc_edit_connector id=1101",
                "tab guidecontent tabpageap3",
                "set request_address /accounts2",
                "tab tabap aux_fs_1151",
                "tab tabap aux_ds_1113",
                "op btn_save");
        DynamicObject ds = one("eafc_im_ds", "id", 1113L);
        assertEquals("/accounts2", ds.getString("eafc_request_url"));
        // The edit clears the data source's test result, while the untouched file server keeps
        // "success".
        assertEquals(null, ds.get("eafc_test_result"));
        assertEquals("success", one("eafc_im_fs", "id", 1151L).getString("eafc_test_result"));
    }

    @Test
    void aFailingAuxTabOnSaveIsFixedInPlaceWithoutTouchingTheOthers() {
        // invalid-aux.yaml gives data source 1114 no request address. The first save fails on it,
        // and the address set afterwards lands on that record.
        String out = run(
                "data connedit/invalid-aux.yaml",
                "open eafc_edit_connector id=1101",
                "tab guidecontent tabpageap3",
                "op btn_save",
                "set request_address /depts",
                "op btn_save");
        // One tip means the second save passed.
        assertEquals(List.of("辅助接口-数据源：请填写请求地址。"), tips(out));
        // Data source 1113 keeps its address and number, and only 1114 takes the new address.
        assertEquals("/accounts", one("eafc_im_ds", "id", 1113L).getString("eafc_request_url"));
        assertEquals("AUX11", one("eafc_im_ds", "id", 1113L).getString("number"));
        assertEquals("/depts", one("eafc_im_ds", "id", 1114L).getString("eafc_request_url"));
    }
}
