/*
 * Checks the recognition settings form, which keeps an invoice group and a bank-receipt group side
 * by side, each with its own status, channel type, URL and credentials. One test replays
 * recognition.txt against the cloud server and inspects the reopened model; the other drives the
 * per-group save checks and the gates on the bank connection test.
 */
package kd.eafc.syset.formplugin;

import static kd.eafc.syset.formplugin.InvoiceCloudFixture.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Console;
import kd.eafc.common.helper.ConfigHelper;

/** I4: the invoice and bank-receipt recognition settings form (fpy_recognition_config). */
class RecognitionClientFormPluginTest extends InvoiceCloudFixture {

    @Test
    void bothGroupsSavedAndBankTested() {
        String out = Console.run(InvoiceCloudFixture.script("recognition.txt", cloud));
        assertEquals(List.of("success: 操作成功"), lines(out, "success: "), out);
        assertEquals(List.of("message: 连接成功。", "message: 连接失败。"), lines(out, "message: "), out);
        // The first printed model line is the form after reopening, with saved values listed as
        // name=value pairs.
        String reopened = lines(out, "model: ").get(0);
        assertTrue(reopened.contains("fpy_status_inv=true, fpy_type_inv=2, fpy_url_inv=" + cloud.url()), reopened);
        // Secrets are shown with their first and last four characters and four asterisks between,
        // so secret1001abc becomes secr****1abc.
        assertTrue(reopened.contains("fpy_clientsecret_inv=secr****1abc, fpy_encryptkey_inv=enck****2xyz"), reopened);
        assertTrue(reopened.contains("fpy_status_bank=true, fpy_type_bank=2, fpy_url_bank=" + cloud.url()), reopened);
        assertTrue(reopened.contains("fpy_clientid_bank=cid1001, fpy_clientsecret_bank=secr****1abc"), reopened);
    }

    @Test
    void groupChecksAndBankTestGates() {
        // Saving the enabled invoice group without a URL fails. With only the bank group enabled,
        // a bare proxy address fails the save, channel type 1 is refused for the bank test, and
        // type 2 with whitelist data still rejects the URL.
        String out = Console.run("open fpy_recognition_config\n"
            + "set fpy_status_inv true\n"
            + "set fpy_type_inv 2\n"
            + "item fpy_save\n"
            + "set fpy_status_inv false\n"
            + "set fpy_status_bank true\n"
            + "set fpy_type_bank 2\n"
            + "set fpy_url_bank " + cloud.url() + "\n"
            + "set fpy_clientid_bank cid1001\n"
            + "set fpy_clientsecret_bank secret1001abc\n"
            + "set fpy_encryptkey_bank enckey2002xyz\n"
            + "set fpy_proxy_bank 127.0.0.1\n"
            + "item fpy_save\n"
            + "set fpy_proxy_bank \"\"\n"
            + "set fpy_type_bank 1\n"
            + "item fpy_test\n"
            + "set fpy_type_bank 2\n"
            + "data invoice/whitelist.yaml\n"
            + "item fpy_test\n");
        assertEquals(List.of("error: url不能为空", "error: 代理配置格式错误",
            "error: 通道请选择：发票云智能文档提取【回单】", "error: 无效的请求地址！"), lines(out, "error: "), out);
        // No test reached a connection attempt, so no message lines are printed.
        assertTrue(lines(out, "message: ").isEmpty(), out);
        // the invoice group is saved before the bank group fails its check
        assertEquals("false", ConfigHelper.getValue("fpy_status_inv"));
        // No bank value was stored, because the only bank save failed its proxy check.
        assertNull(ConfigHelper.getValue("fpy_url_bank"));
    }
}
