/*
 * Tests the test-connection button on each step of the connector editor, checking the parameters
 * passed to the test popup and the result written back to the data source or file server record.
 * Scripted return lines answer the popup, and the returned text decides whether eafc_test_result
 * is saved as success or error. An HTTP server and a socket on free loopback ports give the list
 * and file-server tests real endpoints once the saved port is changed.
 */
package kd.eafc.syset.formplugin;

import static kd.eafc.syset.formplugin.EditConnectorFormPluginTest.one;
import static kd.eafc.syset.formplugin.EditConnectorFormPluginTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Store;

/** C6: the test-connection button of each step; results are shown and persisted. */
class EditConnectorTestConnectionTest {

    @BeforeEach
    void seed() {
        Store.reset();
        Store.loadSeed("connedit/seed.yaml");
    }

    @Test
    void authTestRunsBothStepsAndPersistsTheFinalResult() {
        // On the default auth step the button opens the test popup once per auth step, token then
        // token2. The first return answers step one, and the second answers the final step, whose
        // result is saved to data source 1111.
        String out = run(
                "open eafc_edit_connector id=1101",
                "click btn_test",
                "return success",
                "return 测试成功");
        // The param value is itself JSON text pretty-printed with a four-space indent, so its
        // quotes and newlines appear escaped twice in the printed parameters.
        assertTrue(out.contains("open: eafc_im_ds_test params={\"interfaceType\":\"1\",\"requestType\":\"2\","
                + "\"param\":\"{\\n    \\\"appId\\\":\\\"app01\\\"\\n}\""), out);
        assertTrue(out.contains("\"url\":\"http://127.0.0.1:18080/token\""), out);
        assertTrue(out.contains("\"url\":\"http://127.0.0.1:18080/token2\""), out);
        assertTrue(out.contains("\"param\":\"{\\n    \\\"code\\\":\\\"{{code}}\\\"\\n}\""), out);
        assertEquals("success", one("eafc_im_ds", "id", 1111L).getString("eafc_test_result"));

        out = run(
                "open eafc_edit_connector id=1101",
                "tab guidecontent tabpageap1",
                "click btn_test",
                "return 连接超时");
        // Splitting on the marker counts popups: a failing first step ends the run after one
        // popup, and the saved result becomes error.
        assertEquals(1, out.split("open: eafc_im_ds_test").length - 1, out);
        assertEquals("error", one("eafc_im_ds", "id", 1111L).getString("eafc_test_result"));

        // A connector without an id must be saved first, and switching the auth method to none is
        // refused with its own tip.
        out = run("open eafc_edit_connector", "tab guidecontent tabpageap1", "click btn_test",
                "set auth_method_radio_group no_auth", "click btn_test");
        assertTrue(out.contains("tip: 请先暂存"), out);
        assertTrue(out.contains("tip: 鉴权方式为无，无需测试"), out);
    }

    @Test
    void listTestSendsTheAuthVariablesOfTheConnectorsOwnAuthSource() throws IOException {
        // Port 0 lets the system choose a free loopback port, and a backlog of 0 selects the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        StringBuilder seen = new StringBuilder();
        server.createContext("/token", ex -> {
            // Both handlers append request bodies in call order, so the final string shows which
            // body reached which endpoint.
            seen.append(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply(ex, "{\"data\":{\"code\":\"c-1\"}}");
        });
        server.createContext("/token2", ex -> {
            seen.append(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply(ex, "{\"token\":\"t-9\"}");
        });
        server.start();
        try {
            int port = server.getAddress().getPort();
            // The port is saved first so that the form opened again below reads it from the store
            // for both the auth and list URLs.
            run("open eafc_edit_connector id=1101", "set port " + port, "op btn_save");
            String out = run(
                    "open eafc_edit_connector id=1101",
                    "tab guidecontent tabpageap2",
                    "click btn_test",
                    "return 失败");
            assertTrue(out.contains("\"url\":\"http://127.0.0.1:" + port + "/vouchers?page=1\""), out);
            // Before opening the popup, the list test runs the connector's own auth steps against
            // the server and passes the collected code and token as authVars, even though the
            // popup then returns a failure.
            assertTrue(out.contains("\"authVars\":\"{\\\"code\\\":\\\"c-1\\\",\\\"token\\\":\\\"t-9\\\"}\""), out);
            // token received the appId body, and token2 received its body with {{code}} replaced
            // by c-1 from the first response.
            assertEquals("{\"appId\":\"app01\"}{\"code\":\"c-1\"}", seen.toString());
            assertEquals("error", one("eafc_im_ds", "id", 1112L).getString("eafc_test_result"));

            // The third step tests auxiliary data source 1113, which is passed with dsType 4.
            out = run("open eafc_edit_connector id=1101", "tab guidecontent tabpageap3", "click btn_test", "return ok-成功");
            assertTrue(out.contains("\"dsType\":\"4\""), out);
            assertEquals("success", one("eafc_im_ds", "id", 1113L).getString("eafc_test_result"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void emptyParameterAndHeaderValuesAreSentAsEmptyText() {
        // Null values on saved rows must be sent as empty text: an empty Authorization header,
        // page= with no value, and an empty keyword element once the auxiliary source uses
        // interface type 2.
        DynamicObject list = one("eafc_im_ds", "id", 1112L);
        list.getDynamicObjectCollection("eafc_entryentity_in").get(0).set("eafc_default_value", null);
        list.getDynamicObjectCollection("fpy_entryentity_header").get(0).set("fpy_req_header_value", null);
        DynamicObject aux = one("eafc_im_ds", "id", 1113L);
        aux.set("eafc_interface_type", "2");
        aux.getDynamicObjectCollection("eafc_entryentity_in").get(0).set("eafc_default_value", null);
        // Saving both objects writes them to the store, so the form opened next reads the nulls.
        SaveServiceHelper.save(new DynamicObject[] {list, aux});
        String out = run(
                "open eafc_edit_connector id=1101",
                "tab guidecontent tabpageap2",
                "click btn_test",
                "return 失败",
                "close",
                "open eafc_edit_connector id=1101",
                "tab guidecontent tabpageap3",
                "click btn_test");
        assertTrue(out.contains("\"header\":\"{\\n    \\\"Authorization\\\":\\\"\\\"\\n}\""), out);
        assertTrue(out.contains("\"url\":\"http://127.0.0.1:18080/vouchers?page=\""), out);
        assertTrue(out.contains("<keyword></keyword>"), out);
    }

    /**
     * Sends a 200 reply with a fixed length; closing the body stream ends the exchange.
     */
    private static void reply(com.sun.net.httpserver.HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    @Test
    void fileServerTestConnectsToTheSavedAddress(@TempDir Path mount) throws IOException {
        int port;
        // A socket listening on a free port makes the connection check succeed; a backlog of 1
        // covers the single connect.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
            String out = run(
                    "open eafc_edit_connector id=1101",
                    "tab guidecontent tabpageap3",
                    "tab tabap aux_fs_1151",
                    "set connection_cfg_port " + port,
                    "op btn_save",
                    "click btn_test");
            assertTrue(out.contains("success: 连接成功"), out);
            assertEquals("success", one("eafc_im_fs", "id", 1151L).getString("eafc_test_result"));
        }
        // The socket is closed by now, so connecting to the same saved port fails and the stored
        // result turns to error.
        String out = run(
                "open eafc_edit_connector id=1101",
                "tab guidecontent tabpageap3",
                "tab tabap aux_fs_1151",
                "click btn_test");
        assertTrue(out.contains("error: 连接失败"), out);
        assertEquals("error", one("eafc_im_fs", "id", 1151L).getString("eafc_test_result"));

        // 挂载目录类型检查挂载路径
        out = run(
                "open eafc_edit_connector id=1101",
                "tab guidecontent tabpageap3",
                "tab tabap aux_fs_1151",
                "set file_server_type 4",
                "set file_server_mount_point \"" + mount + "\"",
                "op btn_save",
                "click btn_test");
        // The temporary directory exists, so this check passes without any listening endpoint.
        assertTrue(out.contains("success: 连接成功"), out);
        assertEquals("success", one("eafc_im_fs", "id", 1151L).getString("eafc_test_result"));
    }
}
