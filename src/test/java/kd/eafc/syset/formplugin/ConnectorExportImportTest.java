/*
 * Exports connector SYS01 from the list in JSON or YAML and imports the file back under different
 * conflict modes. The export helper drives the list and the export dialog. The downloaded helper
 * reads the first download line and copies the cached file into the per-test temp directory, and
 * importFile uploads a path and confirms. Parsed file contents and reloaded entities are then
 * checked, including entry parent links and cross references.
 */
package kd.eafc.syset.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Console;
import kd.bos.stub.Store;

/** C13-C14: export a connector from the list, and import the exported file. */
class ConnectorExportImportTest {

    @TempDir
    Path dir;

    @BeforeEach
    void seed() {
        Store.reset();
        Store.loadSeed("connector/connectors.yaml");
    }

    /** Exports SYS01 through the list and the export dialog; returns the console output. */
    private static String export(String format, String ticked) {
        // A null ticked value writes an empty line instead of a set command, so the dialog keeps
        // its default ticks. An empty string sends a set with nothing ticked.
        return Console.run(String.join("\n",
                "list eafc_connector_manage",
                "select 1001",
                "op export",
                "set radiogroupfield " + format,
                ticked == null ? "" : "set checkboxgroupfield " + ticked,
                "click btnok"));
    }

    private Path downloaded(String out) throws IOException {
        // Fails with the whole transcript if no download line exists. Otherwise the prefix is
        // stripped and the rest is used as the cache URL.
        String url = out.lines().filter(l -> l.startsWith("download: ")).findFirst()
                .orElseThrow(() -> new AssertionError(out)).substring("download: ".length()).trim();
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // The local file takes the cache's name for the URL, which is why the tests can assert the
        // exported file name.
        Path file = dir.resolve(cache.getName(url));
        try (InputStream in = cache.getInputStream(url)) {
            Files.write(file, in.readAllBytes());
        }
        return file;
    }

    private static DynamicObject byNumber(String entity, String number) {
        // Looks up a record by its number field in the given entity.
        return BusinessDataServiceHelper.loadSingle(entity, new QFilter[] {new QFilter("number", "=", number)});
    }

    private static String importFile(Path file, String conflict) {
        // A null conflict mode leaves the choice unset, so the dialog's default handling applies.
        return Console.run(String.join("\n",
                "list eafc_connector_manage",
                "op import",
                conflict == null ? "" : "set conflict_handling_methods " + conflict,
                "upload attachmentpanelap " + file,
                "click btnok"));
    }

    @Test
    void exportWritesTheTickedGroupsAsJsonOrYaml() throws IOException {
        String out = export("json", "");
        // With no group ticked, export stops with a tip and produces no download line.
        assertTrue(out.contains("tip: 请至少选择一个导出配置项。"), out);
        assertFalse(out.contains("download: "), out);

        out = export("json", "1,2,3,4");
        Path json = downloaded(out);
        assertEquals("connector_SYS01.json", json.getFileName().toString());
        assertTrue(out.contains("closed: eafc_connector_export"), out);
        JSONObject root = JSON.parseObject(Files.readString(json, StandardCharsets.UTF_8));
        assertEquals("SYS01", root.getJSONObject("main").getString("number"));
        assertEquals("2", root.getJSONObject("listDataSource").getString("eafc_im_dstype"));
        assertEquals("1", root.getJSONObject("authDataSource").getString("eafc_im_dstype"));
        JSONObject content = root.getJSONArray("contents").getJSONObject(0);
        assertEquals("BT01", content.getString("eafc_business_type"));
        assertEquals("FS01", content.getString("eafc_fs"));
        // The second entry row keeps its parent link as the stored entry id 5031.
        assertEquals(5031L, content.getJSONArray("eafc_entryentity").getJSONObject(1).getLongValue("parententryid"));
        assertEquals("DS01_AUX", root.getJSONArray("auxDataSources").getJSONObject(0).getString("number"));
        JSONObject fileServer = root.getJSONArray("fileServers").getJSONObject(0);
        assertEquals("FS01", fileServer.getString("number"));
        // 文件服务密码、应用密钥不导出
        assertEquals("ftp", fileServer.getString("eafc_fs_user"));
        assertFalse(fileServer.containsKey("eafc_fs_pwd"));
        // The app id is kept in the entry row, while the app secret is dropped.
        assertEquals("app1", fileServer.getJSONArray("eafc_entryentity").getJSONObject(0).getString("eafc_appid"));
        assertFalse(fileServer.getJSONArray("eafc_entryentity").getJSONObject(0).containsKey("eafc_appsecret"));

        // 基本信息默认勾选
        Path yaml = downloaded(export("yaml", null));
        // The file name is connector_ plus the number plus the format's extension.
        assertEquals("connector_SYS01.yaml", yaml.getFileName().toString());
        Map<String, Object> map = new Yaml().load(Files.readString(yaml, StandardCharsets.UTF_8));
        assertEquals("SYS01", ((Map<?, ?>) map.get("main")).get("number"));
        assertEquals("DS01_LIST", ((Map<?, ?>) map.get("listDataSource")).get("number"));
        // With only the default ticks, the main record and list data source are written, and the
        // auth source and contents are absent.
        assertFalse(map.containsKey("authDataSource"));
        assertFalse(map.containsKey("contents"));
    }

    @Test
    void importOverwritesOrFillsAnExistingConnectorAndCreatesANewOne() throws IOException {
        Path json = downloaded(export("json", "1,2,3,4"));

        DynamicObject sys = byNumber("eafc_im_system", "SYS01");
        // The ip is changed and the description blanked, so that filling and overwriting give
        // different results below.
        sys.set("eafc_ip", "127.0.0.9");
        sys.set("eafc_desc", "");
        SaveServiceHelper.save(new DynamicObject[] {sys});

        // 跳过：只补空字段，已有的子表整组保留
        String out = importFile(json, "2");
        // In mode "2", the changed ip is kept and the blank description is filled from the file.
        // The auth source keeps its id 2001, which shows the child was not rebuilt.
        assertTrue(out.contains("success: 连接器【SYS01】导入成功。"), out);
        sys = byNumber("eafc_im_system", "SYS01");
        assertEquals("127.0.0.9", sys.getString("eafc_ip"));
        assertEquals("总账凭证", sys.getString("eafc_desc"));
        assertEquals(2001L, byNumber("eafc_im_ds", "DS01_AUTH").getPkValue());

        // 未选择冲突处理方式：覆盖，子表删后重建
        out = importFile(json, null);
        assertTrue(out.contains("success: 连接器【SYS01】导入成功。"), out);
        // With no mode chosen, the file's ip overwrites the change.
        assertEquals("127.0.0.1", byNumber("eafc_im_system", "SYS01").getString("eafc_ip"));
        DynamicObject auth = byNumber("eafc_im_ds", "DS01_AUTH");
        // The auth source gets a new id but stays under connector 1001. The second input row's
        // parent points at the new id of the first row.
        assertNotEquals(2001L, auth.getPkValue());
        assertEquals(1001L, auth.getDynamicObject("group").getPkValue());
        assertEquals(auth.getDynamicObjectCollection("eafc_entryentity_in").get(0).getPkValue(),
                auth.getDynamicObjectCollection("eafc_entryentity_in").get(1).get("req_parententryid"));
        DynamicObject fs = byNumber("eafc_im_fs", "FS01");
        assertNotEquals(4001L, fs.getPkValue());
        // The file server is recreated, and the content's eafc_fs reference follows it to the new
        // id.
        assertEquals(fs.getPkValue(), byNumber("eafc_im_content", "CT01").getDynamicObject("eafc_fs").getPkValue());

        // 新编码：新建连接器，状态为配置中
        Files.writeString(json, Files.readString(json, StandardCharsets.UTF_8).replace("\"SYS01\"", "\"SYS09\""));
        out = importFile(json, "1");
        assertTrue(out.contains("success: 连接器【SYS09】导入成功。"), out);
        DynamicObject created = byNumber("eafc_im_system", "SYS09");
        assertNotNull(created);
        // A connector created by import starts at enable "2".
        assertEquals("2", created.getString("enable"));
    }

    @Test
    void importRefusesOtherFilesAndImportsYaml() throws IOException {
        Path txt = Files.writeString(dir.resolve("connector.txt"), "main: {number: SYS01}");
        // A .txt upload is cancelled, so clicking OK then asks for a file.
        String out = importFile(txt, null);
        assertTrue(out.contains("cancel: 仅支持上传 JSON 或 YAML 文件。"), out);
        assertTrue(out.contains("tip: 请先上传 JSON 或 YAML 配置文件。"), out);

        Path yaml = downloaded(export("yaml", "1,2,3,4"));
        // SYS01 is deleted first, so the YAML import below must create it and all its children
        // anew.
        out = Console.run(String.join("\n",
                "list eafc_connector_manage",
                "select 1001",
                "op delete",
                "answer Yes"));
        assertTrue(out.contains("success: 删除成功。"), out);
        out = importFile(yaml, null);
        assertTrue(out.contains("success: 连接器【SYS01】导入成功。"), out);
        DynamicObject sys = byNumber("eafc_im_system", "SYS01");
        assertEquals("2", sys.getString("enable"));
        DynamicObject content = byNumber("eafc_im_content", "CT01");
        // The new content is linked to the new connector and to the new file server, not to the
        // deleted ids.
        assertEquals(sys.getPkValue(), content.getDynamicObject("group").getPkValue());
        assertEquals(byNumber("eafc_im_fs", "FS01").getPkValue(), content.getDynamicObject("eafc_fs").getPkValue());
    }
}
