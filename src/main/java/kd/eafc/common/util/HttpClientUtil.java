/*
 * Creates Apache HttpClient instances, with an optional proxy parsed from a "host:port" string,
 * and sends JSON POST requests. doPost builds a fresh client without a proxy for each call and
 * closes it afterwards; I/O failures are rethrown as UncheckedIOException.
 */
package kd.eafc.common.util;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * HTTP 客户端工具
 */
public class HttpClientUtil {

    private HttpClientUtil() {
    }

    /**
     * 创建客户端
     *
     * @param proxy 代理地址 "host:port"，为空时不走代理
     */
    public static CloseableHttpClient getHttpClient(String proxy) {
        HttpClientBuilder builder = HttpClients.custom();
        if (StringUtil.isNotBlank(proxy)) {
            String value = proxy.trim();
            // The split is at the last colon: " proxyhost:8080 " trims to host "proxyhost" and
            // port 8080; with no colon, or a colon at position 0, the whole value becomes the host
            // with no explicit port, and a non-numeric port makes Integer.parseInt throw.
            int index = value.lastIndexOf(':');
            if (index > 0) {
                builder.setProxy(new HttpHost(value.substring(0, index), Integer.parseInt(value.substring(index + 1).trim())));
            } else {
                builder.setProxy(new HttpHost(value));
            }
        }
        return builder.build();
    }

    /**
     * 以 JSON 请求体发送 POST，返回响应体
     */
    public static String doPost(String url, String jsonBody, String charset) {
        HttpPost post = new HttpPost(url);
        post.setHeader("Accept", "application/json");
        // A null body is sent as an empty one; the charset sets the request content type and also
        // decodes the response below.
        post.setEntity(new StringEntity(jsonBody == null ? "" : jsonBody, ContentType.create("application/json", charset)));
        // try-with-resources closes the response first and then the client, so no connection is
        // reused between calls.
        try (CloseableHttpClient client = getHttpClient(null);
             CloseableHttpResponse response = client.execute(post)) {
            // The status code is not checked, so error bodies are returned the same way; a
            // response without an entity gives null.
            return response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), charset);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
