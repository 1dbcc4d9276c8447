/*
 * Runs delete, online, offline and copy from the connector management list on a seeded store of
 * connectors. Each script selects rows and runs an operation. The console tips then show which
 * rule stopped it, and the store is queried afterwards to check cascades, status values and
 * remapped ids.
 */
package kd.eafc.syset.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Console;
import kd.bos.stub.Store;

/** C10-C12: delete, online/offline and copy from the connector management list. */
class ConnectorManageListPluginTest {

    @BeforeEach
    void seed() {
        Store.reset();
        Store.loadSeed("connector/connectors.yaml");
    }

    private static boolean exists(String entity, String field, Object value) {
        // True when at least one row of the entity has the field equal to the value.
        return QueryServiceHelper.exists(entity, new QFilter[] {new QFilter(field, "=", value)});
    }

    private static DynamicObject byNumber(String entity, String number) {
        // Looks up a record by its number field in the given entity.
        return BusinessDataServiceHelper.loadSingle(entity, new QFilter[] {new QFilter("number", "=", number)});
    }

    @Test
    void deleteRefusesOnlineRowsThenCascadesAfterConfirm() {
        // The script first deletes with nothing selected, then tries online connector 1002, and
        // finally deletes 1001 after confirming.
        String out = Console.run(String.join("\n",
                "list eafc_connector_manage",
                "op delete",
                "select 1002",
                "op delete",
                "select 1001",
                "op delete",
                "answer Yes"));
        assertTrue(out.contains("tip: 请先选择要删除的记录。"), out);
        assertTrue(out.contains("tip: 连接器【SYS02】处于上线状态，请先下线后再删除。"), out);
        assertTrue(out.contains("confirm: 确认删除所选连接器？删除后不可恢复。"), out);
        assertTrue(out.contains("success: 删除成功。"), out);

        assertFalse(exists("eafc_im_system", "id", 1001L));
        // The delete cascades to every child entity keyed by group 1001.
        for (String child : new String[] {"eafc_im_ds", "eafc_im_content", "eafc_im_fs"}) {
            assertFalse(exists(child, "group", 1001L), child);
        }
        // The refused online connector 1002 and its data sources remain.
        assertTrue(exists("eafc_im_system", "id", 1002L));
        assertTrue(exists("eafc_im_ds", "group", 1002L));
    }

    @Test
    void onlineRunsTheValidatorChainThenOfflineResets() {
        // Both selected rows are checked and each failure is reported. Because of that, SYS01
        // stays at "0".
        String out = Console.run(String.join("\n",
                "list eafc_connector_manage",
                "select 1001,1003",
                "op online"));
        assertTrue(out.contains("tip: [SYS01] 以下测试未通过或未测试，请全部测试通过后再上线："
                + "数据源[科目查询](未测试)、文件服务器[影像服务器](测试失败)"), out);
        assertTrue(out.contains("[SYS03] 请录入以下必录字段：服务器地址、传输协议、鉴权方式、授权信息（数据源未创建）"), out);
        assertEquals("0", byNumber("eafc_im_system", "SYS01").getString("enable"));

        // tested.yaml supplies passing test results, so 1001 now goes online. 1002 is already
        // online and only gets a tip.
        out = Console.run(String.join("\n",
                "data connector/tested.yaml",
                "list eafc_connector_manage",
                "select 1001",
                "op online",
                "select 1002",
                "op online"));
        assertTrue(out.contains("success: 上线成功。"), out);
        assertTrue(out.contains("tip: 所选记录已全部处于上线状态。"), out);
        DynamicObject sys = byNumber("eafc_im_system", "SYS01");
        assertEquals("1", sys.getString("enable"));
        assertEquals("C", sys.getString("status"));

        // Offline sets enable "0" on each selected row. That includes SYS03, which never went
        // online.
        out = Console.run(String.join("\n",
                "list eafc_connector_manage",
                "select 1001,1003",
                "op offline"));
        assertTrue(out.contains("success: 下线成功。"), out);
        assertEquals("0", byNumber("eafc_im_system", "SYS01").getString("enable"));
        assertEquals("0", byNumber("eafc_im_system", "SYS03").getString("enable"));
    }

    @Test
    void copyMakesUniqueNumbersNewIdsAndRemapsEntryParents() {
        // Copy is refused for two rows. SYS01 is then copied twice; the first copy's edit form is
        // closed in between.
        String out = Console.run(String.join("\n",
                "list eafc_connector_manage",
                "select 1001,1002",
                "op copy",
                "select 1001",
                "op copy",
                "close",
                "select 1001",
                "op copy"));
        assertTrue(out.contains("tip: 复制操作仅支持单条记录，请只选择一条。"), out);
        assertTrue(out.contains("success: 复制成功。"), out);

        DynamicObject copy = byNumber("eafc_im_system", "SYS01_copy");
        // A copy starts at enable "2" and opens its edit form with the new id.
        assertEquals("2", copy.getString("enable"));
        assertTrue(out.contains("open: eafc_edit_connector params={\"id\":" + copy.getPkValue() + "}"), out);
        // The second copy finds SYS01_copy taken and adds the suffix again, giving
        // SYS01_copy_copy.
        assertTrue(exists("eafc_im_system", "number", "SYS01_copy_copy"));

        // The copied auth source gets its own suffix and hangs under the new connector.
        DynamicObject auth = byNumber("eafc_im_ds", "DS01_AUTH_copy");
        assertEquals(copy.getPkValue(), auth.getDynamicObject("group").getPkValue());
        DynamicObjectCollection in = auth.getDynamicObjectCollection("eafc_entryentity_in");
        assertEquals(2, in.size());
        // The entry rows get new ids, and the child row's req_parententryid is remapped to the new
        // id of the first row.
        assertNotEquals(5001L, in.get(0).getPkValue());
        assertEquals(in.get(0).getPkValue(), in.get(1).get("req_parententryid"));

        DynamicObject content = BusinessDataServiceHelper.loadSingle("eafc_im_content",
                new QFilter[] {new QFilter("group", "=", copy.getPkValue())});
        assertEquals("CT01_copy", content.getString("number"));
        DynamicObjectCollection rows = content.getDynamicObjectCollection("eafc_entryentity");
        // Content entry parent links are remapped in the same way.
        assertEquals(rows.get(0).getPkValue(), rows.get(1).get("parententryid"));
        assertTrue(exists("eafc_im_fs", "group", copy.getPkValue()));
        // The original auth source under 1001 is still there exactly once, neither moved nor
        // duplicated.
        assertEquals(1, BusinessDataServiceHelper.load("eafc_im_ds", "id",
                new QFilter[] {new QFilter("group", "=", 1001L), new QFilter("number", "=", "DS01_AUTH")}).length);
    }
}
