/*
 * Drives the eafc_invsm_aws settings form through console scripts against the HTTP server from
 * InvoiceCloudFixture. It checks masking, connection tests, save, stop and activate, and the
 * values stored through ConfigHelper; a second test checks that bad input is refused without
 * changing stored values.
 */
package kd.eafc.syset.formplugin;

import static kd.eafc.syset.formplugin.InvoiceCloudFixture.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Console;
import kd.eafc.common.helper.ConfigHelper;

/** I1: the AWS client settings form (eafc_invsm_aws) against the invoice cloud stand-in. */
class AwsClientFormPluginTest extends InvoiceCloudFixture {

    @Test
    void loadMaskTestSaveStopAndActivate() {
        // The first script is the fixture's aws.txt, filled in with the cloud server's details.
        String out = Console.run(InvoiceCloudFixture.script("aws.txt", cloud));
        // loaded and typed secrets show masked
        assertTrue(out.contains("eafc_clientsecret=secr****1abc, eafc_encryptkey=enck****2xyz"), out);
        // The mask keeps the first four and last four characters with four asterisks between.
        assertTrue(out.contains("eafc_clientsecret=wron****et99"), out);
        // the token request signs with the real secret from the page cache, not the mask
        assertEquals(List.of("message: 连接成功。", "message: 连接失败。", "message: 连接成功。"), lines(out, "message: "), out);
        assertEquals(3, lines(out, "success: 操作成功").size(), out);
        // stopped, the reopened form is disabled; activating enables it again
        assertTrue(out.contains("open: eafc_invsm_aws params={}"), out);
        // Only the output after the last opening of the form is examined, so the disable there
        // must come before the enable.
        String reopened = out.substring(out.lastIndexOf("open: eafc_invsm_aws"));
        assertTrue(reopened.indexOf("enable: eafc_aws_url=false") < reopened.indexOf("enable: eafc_aws_url=true"), out);
        // After activation the status is "1", the clear secret rather than its mask is stored, and
        // the URL is the server's.
        assertEquals("1", ConfigHelper.getValue("eafc_aws_status"));
        assertEquals("secret1001abc", ConfigHelper.getValue("eafc_clientsecret"));
        assertEquals(cloud.url(), ConfigHelper.getValue("eafc_aws_url"));
    }

    @Test
    void saveTestAndActivateRefuseBadInput() {
        // A proxy given without a port fails both the test and the save with the format error;
        // clearing proxy and URL fails the save on the empty URL; restoring the URL and clearing
        // the Encrypt Key fails the stop.
        String out = Console.run("data invoice/aws.yaml\n"
            + "open eafc_invsm_aws\n"
            + "set eafc_proxy 127.0.0.1\n"
            + "item eafc_test\n"
            + "item eafc_save\n"
            + "set eafc_proxy \"\"\n"
            + "set eafc_aws_url \"\"\n"
            + "item eafc_save\n"
            + "set eafc_aws_url " + cloud.url() + "\n"
            + "set eafc_encryptkey \"\"\n"
            + "item eafc_stop\n");
        assertEquals(List.of("error: 代理配置格式错误", "error: 代理配置格式错误", "error: url不能为空",
            "error: Encrypt Key不能为空"), lines(out, "error: "), out);
        // No success or message lines means none of the refused actions ran.
        assertTrue(lines(out, "success: ").isEmpty(), out);
        assertTrue(lines(out, "message: ").isEmpty(), out);
        // The stored status and the fixture's MANUAL_URL stay as the seed data left them.
        assertEquals("1", ConfigHelper.getValue("eafc_aws_status"));
        assertEquals(InvoiceCloudFixture.MANUAL_URL, ConfigHelper.getValue("eafc_aws_url"));
    }
}
