package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host platform: temporary files kept in memory under a download URL
 * ({@code tempfile/download.do?configKey=...&id=<key>}).
 */
public class TempFileCache {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> names = new ConcurrentHashMap<>();

    /** Keeps the content and returns its URL. */
    public String saveAsFullUrl(String name, byte[] content, int timeoutSeconds) {
        // timeoutSeconds is ignored in this stub, so a file stays until it is cleared, whereas the
        // platform cache drops it after that timeout.
        String url = "tempfile/download.do?configKey=redis.serversForCache&id=tempfile-" + UUID.randomUUID();
        files.put(url, content.clone());
        names.put(url, name);
        return url;
    }

    public String saveAsFullUrl(String name, InputStream in, int timeoutSeconds) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return saveAsFullUrl(name, out.toByteArray(), timeoutSeconds);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean exists(String url) {
        return url != null && files.containsKey(url);
    }

    public InputStream getInputStream(String url) {
        byte[] b = files.get(url);
        if (b == null) {
            throw new IllegalArgumentException("临时文件不存在: " + url);
        }
        return new ByteArrayInputStream(b);
    }

    /** Stand-in internal: the file name given when the content was kept. */
    public String getName(String url) {
        return names.get(url);
    }

    void clear() {
        files.clear();
        names.clear();
    }
}
