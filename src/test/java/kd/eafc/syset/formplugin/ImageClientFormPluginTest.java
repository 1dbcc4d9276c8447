/*
 * Runs console scripts against the image client settings form, using the invoice cloud server
 * started by InvoiceCloudFixture, then checks printed lines and the values stored through
 * ConfigHelper. The first test replays image.txt with its manual URL pointed at the running
 * server; the second builds a script inline so that each validation fails once.
 */
package kd.eafc.syset.formplugin;

import static kd.eafc.syset.formplugin.InvoiceCloudFixture.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Console;
import kd.eafc.common.helper.ConfigHelper;

/** I3: the image client settings form (eafc_invsm_aws_image) against the invoice cloud stand-in. */
class ImageClientFormPluginTest extends InvoiceCloudFixture {

    @Test
    void loadTestActivateSaveAndStop() {
        // The expected messages fix the order of the script's two connection tests: the first
        // succeeds and the second fails.
        String out = Console.run(InvoiceCloudFixture.script("image.txt", cloud));
        assertEquals(List.of("message: 连接成功。", "message: 连接失败。"), lines(out, "message: "), out);
        assertEquals(3, lines(out, "success: 操作成功").size(), out);
        // stored as stopped: the receive box shows; active hides it, stop shows it again
        assertEquals(List.of("visible: eafc_receive_box=true", "visible: eafc_receive_box=false",
            "visible: eafc_receive_box=true"), lines(out, "visible: eafc_receive_box"), out);
        // Final state is stopped (status 0) with the receive box enabled, and the client secret is
        // stored as typed.
        assertEquals("0", ConfigHelper.getValue("eafc_image_status"));
        assertEquals("true", ConfigHelper.getValue("eafc_receive_box"));
        assertEquals("secret1001abc", ConfigHelper.getValue("eafc_image_clientsecret"));
        assertEquals(cloud.url(), ConfigHelper.getValue("eafc_image_url"));
    }

    @Test
    void saveAndTestChecks() {
        // Errors appear in order: bad proxy on test and again on save, empty client id on
        // activate, then the cloud URL rejected as an invalid request address with whitelist data
        // loaded.
        String out = Console.run("data invoice/image.yaml\n"
            + "open eafc_invsm_aws_image\n"
            + "set eafc_image_proxy 127.0.0.1\n"
            + "item eafc_test\n"
            + "item eafc_save\n"
            + "set eafc_image_proxy \"\"\n"
            + "set eafc_image_clientid \"\"\n"
            + "item eafc_active\n"
            + "set eafc_image_clientid cid1001\n"
            + "set eafc_image_url " + cloud.url() + "\n"
            + "data invoice/whitelist.yaml\n"
            + "item eafc_test\n");
        assertEquals(List.of("error: 代理配置格式错误", "error: 代理配置格式错误", "error: Client id不能为空",
            "error: 无效的请求地址！"), lines(out, "error: "), out);
        assertTrue(lines(out, "message: ").isEmpty(), out);
        // Activation was refused, so the status stays 0.
        assertEquals("0", ConfigHelper.getValue("eafc_image_status"));
    }
}
