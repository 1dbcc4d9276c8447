/*
 * Builds one user-facing message listing every required field left blank on a main record and on
 * its authorization data-source row. validate checks the fixed main fields first, then loads the
 * data-source row through loadAuthDs and checks field groups chosen by that row's interface type
 * and the main record's authentication method. appendMissing and isEmpty do the per-field test,
 * and localizedLabel turns each field key into its display label. The static maps are built once
 * and only read afterwards, and their insertion order fixes the order of labels in the message.
 */
package kd.eafc.syset.formplugin.validator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Checks that the required fields of the main record and of its authorization
 * data source are filled in. Which data-source fields are required depends on
 * the interface type and the authentication method.
 */
public class RequiredFieldsValidator implements OnlineValidator {

    /**
     * Data-source rows belong to the main record through their group field; only a row whose
     * eafc_im_dstype equals DS_TYPE_AUTH_ID is treated as the authorization source.
     */
    private static final String DS_ENTITY = "eafc_im_ds";
    private static final Long DS_TYPE_AUTH_ID = 1788458386451334144L;

    private static final String AUTH_METHOD_OAUTH2 = "oAuth2";
    private static final String AUTH_METHOD_CUSTOM_TOKEN = "customToken";
    private static final String INTERFACE_TYPE_HTTP = "1";
    private static final String INTERFACE_TYPE_WEB_SERVICE = "2";

    private static final String DS_LOAD_FIELDS =
            "id,name,eafc_interface_type,eafc_request_type,eafc_soap_type,"
                    + "eafc_ws_namespace,eafc_ws_method,grant_type,cus_token_interface,"
                    + "cus_token_request_method";

    /**
     * Each map pairs a field key with its default label; LinkedHashMap keeps insertion order, so
     * labels appear in the message in the order they are put below.
     */
    private static final Map<String, String> MAIN_REQUIRED;
    private static final Map<String, String> DS_AUTH_BASIC_REQUIRED;
    private static final Map<String, String> DS_AUTH_HTTP_REQUIRED;
    private static final Map<String, String> DS_AUTH_WEB_SERVICE_REQUIRED;
    private static final Map<String, String> DS_AUTH_OAUTH2_REQUIRED;
    private static final Map<String, String> DS_AUTH_CUSTOM_TOKEN_REQUIRED;

    static {
        Map<String, String> m = new LinkedHashMap<String, String>(8);
        m.put("number", "系统编码");
        m.put("name", "系统名称");
        m.put("eafc_ip", "服务器地址");
        m.put("eafc_http_protocol", "传输协议");
        m.put("authentication_method", "鉴权方式");
        MAIN_REQUIRED = m;

        m = new LinkedHashMap<String, String>(4);
        m.put("name", "授权数据源名称");
        m.put("eafc_interface_type", "接口类型");
        DS_AUTH_BASIC_REQUIRED = m;

        m = new LinkedHashMap<String, String>(2);
        m.put("eafc_request_type", "请求方式");
        DS_AUTH_HTTP_REQUIRED = m;

        m = new LinkedHashMap<String, String>(4);
        m.put("eafc_soap_type", "SOAP协议");
        m.put("eafc_ws_namespace", "命名空间");
        m.put("eafc_ws_method", "方法名");
        DS_AUTH_WEB_SERVICE_REQUIRED = m;

        m = new LinkedHashMap<String, String>(8);
        m.put("grant_type", "Grant Type");
        DS_AUTH_OAUTH2_REQUIRED = m;

        m = new LinkedHashMap<String, String>(8);
        m.put("cus_token_interface", "Token 获取接口");
        m.put("cus_token_request_method", "Token 请求方式");
        DS_AUTH_CUSTOM_TOKEN_REQUIRED = m;
    }

    @Override
    public String validate(DynamicObject mainRecord) {
        // A null record yields the empty string, which callers read as no issue.
        if (mainRecord == null) {
            return "";
        }

        List<String> missing = new ArrayList<String>();

        for (Map.Entry<String, String> e : MAIN_REQUIRED.entrySet()) {
            if (isEmpty(mainRecord.get(e.getKey()))) {
                missing.add(localizedLabel(e.getKey(), e.getValue()));
            }
        }

        // Read up front because the OAuth2 and custom-token checks below depend on it, whether or
        // not it was just reported as blank.
        String authMethod = mainRecord.getString("authentication_method");
        DynamicObject authDs = loadAuthDs(mainRecord.getPkValue());

        // A missing authorization row adds one placeholder entry instead of field labels, so the
        // check still fails; this also happens when the main record has no primary key.
        if (authDs == null) {
            missing.add(ResManager.loadKDString(
                    "授权信息（数据源未创建）",
                    "RequiredFieldsValidator_0", "eafc-syset"));
        } else {
            appendMissing(authDs, DS_AUTH_BASIC_REQUIRED, missing);

            String ifType = authDs.getString("eafc_interface_type");
            // Interface types other than "1" and "2" add no type-specific fields.
            if (INTERFACE_TYPE_HTTP.equals(ifType)) {
                appendMissing(authDs, DS_AUTH_HTTP_REQUIRED, missing);
            } else if (INTERFACE_TYPE_WEB_SERVICE.equals(ifType)) {
                appendMissing(authDs, DS_AUTH_WEB_SERVICE_REQUIRED, missing);
            }

            // Grant Type is required only for OAuth2 over HTTP, while the custom-token fields are
            // required for any interface type, including an unset one.
            if (AUTH_METHOD_OAUTH2.equals(authMethod) && INTERFACE_TYPE_HTTP.equals(ifType)) {
                appendMissing(authDs, DS_AUTH_OAUTH2_REQUIRED, missing);
            } else if (AUTH_METHOD_CUSTOM_TOKEN.equals(authMethod)) {
                appendMissing(authDs, DS_AUTH_CUSTOM_TOKEN_REQUIRED, missing);
            }
        }

        if (missing.isEmpty()) {
            return "";
        }
        // Example: blank name and eafc_ip give the prefix followed by 系统名称 and 服务器地址 joined with
        // the localized separator, in map order.
        return ResManager.loadKDString(
                "请录入以下必录字段：",
                "RequiredFieldsValidator_1", "eafc-syset")
                + String.join(
                ResManager.loadKDString("、", "RequiredFieldsValidator_2", "eafc-syset"),
                missing);
    }

    private DynamicObject loadAuthDs(Object mainPk) {
        if (mainPk == null) {
            return null;
        }
        DynamicObject[] arr = BusinessDataServiceHelper.load(
                DS_ENTITY,
                DS_LOAD_FIELDS,
                new QFilter[]{
                        new QFilter("group", QCP.equals, mainPk),
                        new QFilter("eafc_im_dstype", QCP.equals, DS_TYPE_AUTH_ID)
                });
        // If several rows match, only the first returned row is checked.
        return (arr == null || arr.length == 0) ? null : arr[0];
    }

    private void appendMissing(DynamicObject source, Map<String, String> keys, List<String> out) {
        for (Map.Entry<String, String> e : keys.entrySet()) {
            if (isEmpty(source.get(e.getKey()))) {
                out.add(localizedLabel(e.getKey(), e.getValue()));
            }
        }
    }

    /**
     * Resource keys are derived from the field key, e.g. name becomes
     * RequiredFieldsValidator_field_name; because name appears in both the main and data-source
     * maps, both labels share that resource key while passing different default text.
     */
    private static String localizedLabel(String fieldKey, String defaultZh) {
        return ResManager.loadKDString(
                defaultZh,
                "RequiredFieldsValidator_field_" + fieldKey,
                "eafc-syset");
    }

    /**
     * A value is blank when null or when its toString trims to nothing, so " " counts as missing
     * while a numeric 0 or boolean false counts as filled.
     */
    private static boolean isEmpty(Object v) {
        if (v == null) {
            return true;
        }
        String s = v.toString();
        return s == null || s.trim().isEmpty();
    }
}
