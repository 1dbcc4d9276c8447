package kd.eafc.syset.formplugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import kd.bos.stub.Store;
import stub.cloud.InvoiceCloudServer;

/**
 * The invoice cloud stand-in on 127.0.0.1 for the invoice settings tests (started once per test class,
 * an empty store for each test), and their console scripts (src/test/resources/invoice/*.txt) pointed
 * at it instead of the manual port 18931.
 */
abstract class InvoiceCloudFixture {

    static final String MANUAL_URL = "http://127.0.0.1:18931";

    protected static InvoiceCloudServer cloud;

    /** Accepts client cid1001/secret1001abc, app app2001/appsecret2001 and user 13800000000. */
    @BeforeAll
    static void startCloud() throws IOException {
        cloud = InvoiceCloudServer.start(0, "cid1001", "secret1001abc", "app2001", "appsecret2001", "13800000000");
    }

    @AfterAll
    static void stopCloud() {
        cloud.stop();
    }

    @BeforeEach
    void reset() {
        Store.reset();
    }

    static String script(String name, InvoiceCloudServer cloud) {
        try (InputStream in = InvoiceCloudFixture.class.getResourceAsStream("/invoice/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace(MANUAL_URL, cloud.url());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The printed lines that start with the prefix, in order. */
    static List<String> lines(String out, String prefix) {
        return out.lines().filter(l -> l.startsWith(prefix)).collect(Collectors.toList());
    }
}
