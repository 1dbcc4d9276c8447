/*
 * Resolves authentication variables for a connector by reading its auth data source, sending one
 * or two HTTP requests and pulling values out of the JSON replies. refreshAuthVariables drives the
 * flow: baseUrl and join build the address, and collectParams and substitute fill parameters and
 * headers from a pool of known variables. call then sends the request, and extract with valueAt
 * copies response values into the result map. A single shared instance reuses one HttpClient for
 * every request. A failed or non-2xx request surfaces as IllegalStateException instead of a
 * result.
 */
package kd.eafc.common.service;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 连接器认证变量服务
 * <p>
 * 按连接器（eafc_im_system）保存的认证数据源（eafc_im_ds，认证类型）发起认证请求：地址取自系统的协议、ip、端口
 * 与数据源的请求地址（自定义 Token 取 cus_token_interface），入参取入参分录（默认值中的 {{变量}} 用已知变量替换），
 * 请求头取请求头分录；按提取规则分录从响应 JSON 中按路径取值，得到认证变量。开启二次授权时，再用第一次得到的变量
 * 调用 token_second_interface，按第二组提取规则取值。
 */
public class ConnectorAuthTokenService {

    /** 认证数据源类型 */
    private static final Long DS_TYPE_AUTH_ID = 1788458386451334144L;

    /**
     * Matches a {{name}} placeholder and captures the name without surrounding spaces, so "Bearer
     * {{ token }}" yields "token". Braces inside the name do not match.
     */
    private static final Pattern VAR_PATTERN = Pattern.compile("\\{\\{\\s*([^{}]+?)\\s*}}");

    /**
     * Used both as the client's connect timeout and as each request's timeout.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private static final ConnectorAuthTokenService INSTANCE = new ConnectorAuthTokenService();

    /**
     * Shared by all calls; its connect timeout is fixed when the client is built.
     */
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    private ConnectorAuthTokenService() {
    }

    public static ConnectorAuthTokenService getInstance() {
        return INSTANCE;
    }

    /**
     * 预置签名变量的实际值：timestamp 为当前毫秒数，nonce 为随机串；其他名称不是预置变量，返回 null
     */
    public static String resolvePresetSignatureVariable(String varName) {
        if (varName == null) {
            return null;
        }
        // Names are trimmed before matching. Each call produces fresh values, so two timestamp
        // placeholders in one string may resolve to different milliseconds.
        switch (varName.trim()) {
            case "timestamp":
                return String.valueOf(System.currentTimeMillis());
            case "nonce":
                // A random UUID with its dashes removed gives 32 hex characters.
                return UUID.randomUUID().toString().replace("-", "");
            default:
                return null;
        }
    }

    /**
     * 执行连接器的认证数据源，返回提取出的认证变量（变量名不含花括号）
     *
     * @param integrationSystemPk 连接器主键
     * @param knownVars           已知变量，用于替换入参默认值中的 {{变量}}；可为 null
     * @return 认证变量；无认证、无认证数据源时为空
     */
    public Map<String, String> refreshAuthVariables(Object integrationSystemPk, Map<String, String> knownVars) {
        // Every early exit returns this map, so callers get an empty map rather than null when
        // there is nothing to do.
        Map<String, String> vars = new LinkedHashMap<>();
        if (integrationSystemPk == null) {
            return vars;
        }
        DynamicObject system = BusinessDataServiceHelper.loadSingle(integrationSystemPk, "eafc_im_system");
        if (system == null) {
            return vars;
        }
        // Selects the data source that belongs to this connector and whose type is the
        // authentication type.
        QFilter filter = new QFilter("group", "=", system.getPkValue());
        filter.and(new QFilter("eafc_im_dstype", "=", DS_TYPE_AUTH_ID));
        DynamicObject ds = BusinessDataServiceHelper.loadSingle("eafc_im_ds", filter.toArray());
        if (ds == null) {
            return vars;
        }
        // The data source's own auth method wins; the connector's method is used only when the
        // data source leaves it blank.
        String authMethod = ds.getString("auth_method_radio_group");
        if (authMethod == null || authMethod.isEmpty()) {
            authMethod = system.getString("authentication_method");
        }
        // No method at all, or "no_auth", means no request is sent.
        if (authMethod == null || authMethod.isEmpty() || "no_auth".equals(authMethod)) {
            return vars;
        }
        // Works on a copy, so knownVars is never changed when first-round results are merged in
        // for the second request.
        Map<String, String> pool = new LinkedHashMap<>();
        if (knownVars != null) {
            pool.putAll(knownVars);
        }
        String baseUrl = baseUrl(system);
        // For "customToken" the address and HTTP method come from the custom-token fields. Every
        // other method uses the data source's general request fields.
        boolean customToken = "customToken".equals(authMethod);
        String path = customToken ? ds.getString("cus_token_interface") : ds.getString("eafc_request_url");
        String method = customToken ? ds.getString("cus_token_request_method") : ds.getString("eafc_request_type");

        Map<String, Object> params = collectParams(ds.getDynamicObjectCollection("eafc_entryentity_in"),
                "eafc_req_ds_param_name", "eafc_req_param_name", "eafc_default_value", pool);
        Map<String, String> headers = new LinkedHashMap<>();
        // Header rows with blank names are dropped. Values are substituted once, here, before any
        // request, so headers cannot use variables taken from the first response.
        DynamicObjectCollection headerRows = ds.getDynamicObjectCollection("fpy_entryentity_header");
        if (headerRows != null) {
            for (DynamicObject row : headerRows) {
                String name = row.getString("fpy_req_header_name");
                if (name != null && !name.trim().isEmpty()) {
                    headers.put(name.trim(), substitute(row.getString("fpy_req_header_value"), pool));
                }
            }
        }
        // Exceptions from call propagate out, so extraction and the second request happen only
        // after a 2xx reply.
        Object response = call(join(baseUrl, path), isPost(method), params, headers);
        extract(response, ds.getDynamicObjectCollection("rule_extracte_entryentity"),
                "rule_extracted_transform", "rule_extracted_variable", "rule_extracted_field", vars);

        // The second step runs only for custom tokens with the second-auth flag set. Merging vars
        // into the pool first lets second-round parameters refer to first-round values such as
        // {{token}}.
        boolean secondAuth = customToken && ds.getBoolean("cus_token_second_auth");
        if (secondAuth) {
            pool.putAll(vars);
            Map<String, Object> secondParams = collectParams(ds.getDynamicObjectCollection("second_treeentryentity"),
                    "second_datasource_field", "second_parameter_name", "second_default_value", pool);
            // The second request is always a POST and reuses the first request's headers. Its
            // extractions go into the same map and overwrite any name already set.
            Object secondResponse = call(join(baseUrl, ds.getString("token_second_interface")), true, secondParams, headers);
            extract(secondResponse, ds.getDynamicObjectCollection("rule_extracte_entryentit2"),
                    "rule_extracted_transform2", "rule_extracted_variable2", "rule_extracted_field2", vars);
        }
        return vars;
    }

    private static String baseUrl(DynamicObject system) {
        // Any protocol value other than "1", including null, gives https.
        String protocol = "1".equals(system.getString("eafc_http_protocol")) ? "http" : "https";
        String ip = system.getString("eafc_ip");
        int port = system.getInt("eafc_port");
        return protocol + "://" + (ip == null ? "" : ip.trim()) + (port != 0 ? ":" + port : "");
    }

    private static String join(String baseUrl, String path) {
        if (path == null || path.trim().isEmpty()) {
            return baseUrl;
        }
        String p = path.trim();
        // An absolute address in the path replaces the connector address entirely.
        if (p.startsWith("http://") || p.startsWith("https://")) {
            return p;
        }
        return baseUrl + (p.startsWith("/") ? p : "/" + p);
    }

    private static boolean isPost(String method) {
        // Only "2", or "post" in any case, means POST; anything else, including null, is sent as
        // GET.
        return "2".equals(method) || "post".equalsIgnoreCase(method);
    }

    private static Map<String, Object> collectParams(DynamicObjectCollection rows, String dsNameField, String nameField,
                                                     String valueField, Map<String, String> pool) {
        Map<String, Object> params = new LinkedHashMap<>();
        if (rows == null) {
            return params;
        }
        for (DynamicObject row : rows) {
            // The data-source parameter name is preferred and the plain parameter name is the
            // fallback. Rows with neither are skipped.
            String name = row.getString(dsNameField);
            if (name == null || name.trim().isEmpty()) {
                name = row.getString(nameField);
            }
            if (name == null || name.trim().isEmpty()) {
                continue;
            }
            // A repeated name overwrites the earlier value but keeps its first position in the
            // map. A null default becomes an empty string.
            params.put(name.trim(), substitute(row.getString(valueField), pool));
        }
        return params;
    }

    private static String substitute(String value, Map<String, String> pool) {
        if (value == null) {
            return "";
        }
        Matcher m = VAR_PATTERN.matcher(value);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            // The pool is checked before the preset names, so a caller-supplied timestamp or nonce
            // overrides the generated one.
            String v = pool.get(name);
            if (v == null) {
                v = resolvePresetSignatureVariable(name);
            }
            // quoteReplacement keeps '$' and '\' in values literal, and unresolved placeholders
            // are written back unchanged. For example, with pool {appId=a1}, "{{appId}}-{{x}}"
            // becomes "a1-{{x}}".
            m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private Object call(String url, boolean post, Map<String, Object> params, Map<String, String> headers) {
        HttpRequest.Builder builder;
        if (post) {
            // POST sends every parameter as one JSON object body.
            builder = HttpRequest.newBuilder(URI.create(url))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(JSON.toJSONString(params), StandardCharsets.UTF_8));
        } else {
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, Object> e : params.entrySet()) {
                // GET encodes each name and value as UTF-8 form data and joins the pairs with '&'.
                query.append(query.length() == 0 ? "" : "&")
                        .append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
            }
            // The query is appended with '&' when the URL already contains '?'. With no parameters
            // the URL is used unchanged.
            String full = query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query;
            builder = HttpRequest.newBuilder(URI.create(full)).GET();
        }
        builder.timeout(TIMEOUT);
        // Headers are added after the method is chosen; builder.header adds a value rather than
        // replacing one.
        headers.forEach(builder::header);
        try {
            HttpResponse<String> response = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Any status outside 200 to 299 becomes an exception that carries the code.
            if (response.statusCode() / 100 != 2) {
                throw new IllegalStateException("认证接口返回 HTTP " + response.statusCode());
            }
            // The body may parse to an object, an array or a scalar, and valueAt accepts any of
            // these.
            return JSON.parse(response.body());
        } catch (IOException e) {
            throw new IllegalStateException("认证接口调用失败：" + e, e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("认证接口调用被中断", e);
        }
    }

    /**
     * 按提取规则从响应中取值：路径用 '.' 分隔（数组取第一项），变量名去掉 {{ }}，变量名为空时用字段名
     */
    private static void extract(Object response, DynamicObjectCollection rules, String pathField, String variableField,
                                String fieldField, Map<String, String> vars) {
        if (rules == null) {
            return;
        }
        for (DynamicObject rule : rules) {
            String path = rule.getString(pathField);
            if (path == null || path.trim().isEmpty()) {
                // A blank path falls back to the field name.
                path = rule.getString(fieldField);
            }
            String variable = rule.getString(variableField);
            Matcher m = variable == null ? null : VAR_PATTERN.matcher(variable);
            // The variable name is the text inside {{ }} when present, otherwise the trimmed
            // variable text, otherwise the field name. So "{{ token }}" and "token" both store
            // under "token".
            String name = m != null && m.find() ? m.group(1) : (variable == null || variable.trim().isEmpty() ? rule.getString(fieldField) : variable.trim());
            // Rules with no usable path or name are skipped.
            if (path == null || name == null || name.isEmpty()) {
                continue;
            }
            Object value = valueAt(response, path.trim());
            // A missing value writes nothing, so a value from an earlier rule or round stays.
            // Non-string values are stored as JSON text, so 3600 becomes "3600".
            if (value != null) {
                vars.put(name, value instanceof String ? (String) value : JSON.toJSONString(value));
            }
        }
    }

    private static Object valueAt(Object node, String path) {
        Object cur = node;
        for (String seg : path.split("\\.")) {
            // Before each step, arrays are unwrapped to their first element, repeatedly for nested
            // arrays. An empty array ends the walk with null.
            while (cur instanceof JSONArray) {
                cur = ((JSONArray) cur).isEmpty() ? null : ((JSONArray) cur).get(0);
            }
            // For {"data":[{"token":"t1"}]}, the path "data.token" returns "t1". A scalar reached
            // before the last segment gives null.
            if (!(cur instanceof JSONObject)) {
                return null;
            }
            cur = ((JSONObject) cur).get(seg);
        }
        // The value at the last segment is returned as it is, even when it is an array.
        return cur;
    }
}
