/*
 * Drives the send/receive settings form with Console scripts and checks two things: the console
 * transcript, filtered by prefix through the fixture's lines helper, and the values stored through
 * ConfigHelper. Comparing whole filtered lists means both the order and the count of messages are
 * checked. The address fields are filled with the URL of the fixture's cloud server, so tests that
 * expect a successful connection rely on that server answering.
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

/** I2: the send/receive settings form (eafc_invsm_aws_constellation) against the invoice cloud stand-in. */
class AwsConstellationClientFormPluginTest extends InvoiceCloudFixture {

    @Test
    void channelsTestedMappingPickedAndSaved() {
        // The script is read from the constellation.txt resource with the cloud passed in. The
        // full transcript is passed as the failure message to every assertion, so a failing check
        // prints the whole run.
        String out = Console.run(InvoiceCloudFixture.script("constellation.txt", cloud));
        // receive: token request; send: two-step login refused for an unknown user, then accepted
        assertEquals(List.of("message: 连接成功。", "message: 连接失败。", "message: 连接成功。"), lines(out, "message: "), out);
        // Exactly one tip is expected, so a second mapping-category prompt anywhere in the script
        // would break the equality.
        assertEquals(List.of("tip: 请选择映射分类"), lines(out, "tip: "), out);
        // This is a prefix match on the open line: CUS_TYPE must be the first key, and the first
        // CUS_TYPE_1 element must start with number invoice_no. Later keys of that element are not
        // checked.
        assertTrue(out.contains("open: fpy_base_codelist_dyui params={\"CUS_TYPE\":\"BORROW_FIELD_TAR_REL_FORM\","
            + "\"CUS_TYPE_1\":[{\"number\":\"invoice_no\""), out);
        assertEquals(List.of("success: 操作成功"), lines(out, "success: "), out);
        // reopened from the stored keys, the receive side read back from the shared AWS keys
        String reopened = lines(out, "model: ").get(0);
        // Both channels come back with the saved radio choices and with their enable flags set to
        // true.
        assertTrue(reopened.contains("fpy_radiogroupfield=issOuter, fpy_radiogroupfield1=invAws, eafc_iss_status=true, "
            + "eafc_inv_status=true"), reopened);
        // Secrets are shown masked as the first four characters, asterisks, then the last four.
        // For example, secret1001abc becomes secr + **** + 1abc.
        assertTrue(reopened.contains("eafc_inv_clientid=cid1001, eafc_inv_clientsecret=secr****1abc"), reopened);
        assertTrue(reopened.contains("eafc_iss_phonenum=13800000000, eafc_iss_appid=app2001, eafc_iss_appsecret=apps****2001"), reopened);
        assertTrue(reopened.contains("eafc_entry_busnum=INV01, eafc_entry_name=invoice_no"), reopened);
        // The save also writes the shared keys: the client id, the cloud URL, and status "1".
        assertEquals("cid1001", ConfigHelper.getValue("eafc_clientid"));
        assertEquals(cloud.url(), ConfigHelper.getValue("eafc_aws_url"));
        assertEquals("1", ConfigHelper.getValue("eafc_aws_status"));
    }

    @Test
    void saveAndTestChecks() {
        // In script order, the steps are: test with no channel chosen, test invAws while it is
        // disabled, save with no encrypt key, test invInner, then test invOuter after loading
        // whitelist data.
        String out = Console.run("open eafc_invsm_aws_constellation\n"
            + "item eafc_inv_test\n"
            + "set fpy_radiogroupfield1 invAws\n"
            + "item eafc_inv_test\n"
            + "set eafc_inv_status true\n"
            + "set eafc_aws_inv_url " + cloud.url() + "\n"
            + "set eafc_inv_clientid cid1001\n"
            + "set eafc_inv_clientsecret secret1001abc\n"
            + "item eafc_save\n"
            + "set fpy_radiogroupfield1 invInner\n"
            + "item eafc_inv_test\n"
            + "data invoice/whitelist.yaml\n"
            + "set fpy_radiogroupfield1 invOuter\n"
            + "set eafc_inv_url " + cloud.url() + "\n"
            + "item eafc_inv_test\n");
        // The three errors follow script order: the first test, the save, and the final invOuter
        // test against the cloud URL.
        assertEquals(List.of("error: 未配置收票通道！", "error: Encrypt Key不能为空", "error: 无效的请求地址！"),
            lines(out, "error: "), out);
        // The two messages come from the disabled invAws test and the invInner test. Neither of
        // these steps reaches the server.
        assertEquals(List.of("message: 未启用收票配置！", "message: 共同部署无需测试！"), lines(out, "message: "), out);
        // The failed save stored nothing, so the status key is still absent.
        assertNull(ConfigHelper.getValue("eafc_inv_status"));
    }

    @Test
    void clearedProxyIsClearedInStore() {
        // The encrypt key is included here so that the save passes validation and actually reaches
        // the store.
        String save = "set fpy_radiogroupfield1 invAws\n"
            + "set eafc_inv_status true\n"
            + "set eafc_aws_inv_url " + cloud.url() + "\n"
            + "set eafc_inv_clientid cid1001\n"
            + "set eafc_inv_clientsecret secret1001abc\n"
            + "set eafc_inv_encryptkey enckey2002xyz\n";
        Console.run("open eafc_invsm_aws_constellation\n" + save + "set eafc_inv_proxy 127.0.0.1:3128\nitem eafc_save\n");
        assertEquals("127.0.0.1:3128", ConfigHelper.getValue("eafc_inv_proxy"));
        // Setting the value to "" clears the field. The form is then reopened from the store,
        // shown, and tested.
        String out = Console.run("open eafc_invsm_aws_constellation\nset eafc_inv_proxy \"\"\nitem eafc_save\nclose\n"
            + "open eafc_invsm_aws_constellation\nshow\nitem eafc_inv_test\n");
        // The trailing comma pins the value as empty, not merely as a prefix of some longer value.
        assertTrue(lines(out, "model: ").get(0).contains("eafc_inv_proxy=,"), out);
        // With the proxy cleared, the connection goes direct and still succeeds.
        assertEquals(List.of("message: 连接成功。"), lines(out, "message: "), out);
    }
}
