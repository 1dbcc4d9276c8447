/*
 * Calls the two OnlineValidator implementations directly on eafc_im_system records from the
 * connector seed and compares the returned text. An empty string means the system passes. update()
 * loads one record, sets one field and saves it. Each step therefore builds on the store state
 * left by the steps before it in the same test.
 */
package kd.eafc.syset.formplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Store;

/** The online rules: required fields of the connector and its auth data source, and test results. */
class OnlineValidatorsTest {

    /**
     * The prefix of a failing test-result message. The listed items follow it, joined by 、.
     */
    private static final String TESTS = "以下测试未通过或未测试，请全部测试通过后再上线：";
    private static final String REQUIRED = "请录入以下必录字段：";

    @BeforeEach
    void seed() {
        Store.reset();
        Store.loadSeed("connector/connectors.yaml");
    }

    private static DynamicObject system(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "eafc_im_system");
    }

    private static void update(String entity, long id, String field, Object value) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, entity);
        obj.set(field, value);
        SaveServiceHelper.save(new DynamicObject[] {obj});
    }

    @Test
    void everyDataSourceKindAndFileServerMustHaveTestedSuccessfully() {
        OnlineValidator v = new TestResultValidator();
        // 鉴权方式为空或 no_auth 时不检查授权接口
        assertEquals("", v.validate(system(1003L)));
        assertEquals("", v.validate(system(1002L)));
        // Each item names its kind, its name in brackets and its state in parentheses.
        assertEquals(TESTS + "数据源[科目查询](未测试)、文件服务器[影像服务器](测试失败)", v.validate(system(1001L)));

        // A failed result, a blank-only result and an empty result are reported as failed, not
        // tested and not tested. Whitespace-only text counts the same as empty.
        update("eafc_im_ds", 2001L, "eafc_test_result", "failed");
        update("eafc_im_ds", 2002L, "eafc_test_result", " ");
        update("eafc_im_ds", 2003L, "eafc_test_result", "success");
        update("eafc_im_fs", 4001L, "eafc_test_result", "");
        assertEquals(TESTS + "授权接口(测试失败)、数据清单接口(未测试)、文件服务器[影像服务器](未测试)",
                v.validate(system(1001L)));

        // Deleting both data sources turns the auth interface into "not configured". The file
        // server, now successful, drops out of the list.
        DeleteServiceHelper.delete("eafc_im_ds", new QFilter[] {new QFilter("id", "in", new Object[] {2001L, 2002L})});
        update("eafc_im_fs", 4001L, "eafc_test_result", "success");
        assertEquals(TESTS + "授权接口(未配置)", v.validate(system(1001L)));
    }

    @Test
    void authDataSourceFieldsAreRequiredByInterfaceTypeAndAuthMethod() {
        OnlineValidator v = new RequiredFieldsValidator();
        // Both systems pass with the seeded field values.
        assertEquals("", v.validate(system(1001L)));
        assertEquals("", v.validate(system(1002L)));

        update("eafc_im_ds", 2001L, "cus_token_request_method", "");
        assertEquals(REQUIRED + "Token 请求方式", v.validate(system(1001L)));

        // Under oAuth2 only Grant Type is reported, so the emptied token method is no longer
        // required.
        update("eafc_im_system", 1001L, "authentication_method", "oAuth2");
        assertEquals(REQUIRED + "Grant Type", v.validate(system(1001L)));

        // Web Service 接口：SOAP 字段必录，oAuth2 的 Grant Type 只对 HTTP 接口必录
        update("eafc_im_ds", 2001L, "eafc_interface_type", "2");
        // Switching the auth data source to interface type 2 requires the three SOAP fields
        // instead, and Grant Type is no longer required.
        assertEquals(REQUIRED + "SOAP协议、命名空间、方法名", v.validate(system(1001L)));

        DeleteServiceHelper.delete("eafc_im_ds", new QFilter[] {new QFilter("id", "=", 2001L)});
        update("eafc_im_system", 1001L, "eafc_ip", "");
        // With the auth data source deleted and eafc_ip emptied, both the server address and the
        // missing data source are reported.
        assertEquals(REQUIRED + "服务器地址、授权信息（数据源未创建）", v.validate(system(1001L)));
    }
}
