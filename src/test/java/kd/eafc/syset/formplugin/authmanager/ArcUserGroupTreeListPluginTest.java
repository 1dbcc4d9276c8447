/*
 * Tests the sync that rebuilds eafc_usergroup_user. SYNC opens the list and presses sync, and
 * synced() reads the stored rows as number/name/username/group strings. One test checks the
 * result, the list refresh, and that a rerun replaces rows rather than appending them. The other
 * holds the sync's distributed lock and checks that the sync waits for it.
 */
package kd.eafc.syset.formplugin.authmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Console;
import kd.bos.stub.Store;

/** A1: sync archive users rebuilds eafc_usergroup_user from the archive users with a full-time post in a department. */
class ArcUserGroupTreeListPluginTest {

    /**
     * Two commands: open the list, then press the sync item.
     */
    private static final String SYNC = "list eafc_usergroup_user\nitem eafc_sync_user\n";

    @BeforeEach
    void seed() {
        Store.reset();
        Store.loadSeed("users/seed.yaml");
    }

    private static Set<String> synced() {
        return Arrays.stream(BusinessDataServiceHelper.load("eafc_usergroup_user", "id", new QFilter[0]))
                .map(o -> o.getString("number") + "/" + o.getString("eafc_name") + "/" + o.getString("eafc_username")
                        + "/" + o.get("eafc_usergroup_id"))
                .collect(Collectors.toSet());
    }

    @Test
    void syncKeepsOnlyArchiveUsersAndRefreshesTheList() {
        String out = Console.run(SYNC);
        // U02, present before the sync, is removed; only U01 and U05 remain.
        assertEquals(Set.of("U01/张三/zhangsan/3001", "U05/钱七/qianqi/3005"), synced());
        // the list is shown again after the sync
        String shown = out.substring(out.lastIndexOf("list: "));
        assertTrue(shown.startsWith("list: eafc_usergroup_user_list filter=[] rows=2"), out);
        assertFalse(shown.contains("U02"), out);
        // a second run gives the same rows, not twice as many
        Console.run(SYNC);
        assertEquals(2, synced().size());
    }

    @Test
    void syncWaitsForTheSyncLock() throws Exception {
        // The lock name, trailing colon included, must be the one the sync takes, or the sync
        // would not be blocked.
        DLock held = DLock.create("EAFC_USERGROUP_USER_SYNC_USER_LOCK:");
        held.lock();
        // The sync runs on another thread so that this thread can keep holding the lock.
        CompletableFuture<String> run = CompletableFuture.supplyAsync(() -> Console.run(SYNC));
        try {
            // Finishing within 500 ms while the lock is held would mean the sync did not wait.
            run.get(500, TimeUnit.MILLISECONDS);
            throw new AssertionError("sync ran while another sync held the lock");
        } catch (TimeoutException expected) {
            // On timeout the table still has only U02, so nothing was written before the lock was
            // free.
            assertEquals(Set.of("U02/李四/lisi/3002"), synced());
        } finally {
            held.unlock();
        }
        // Once unlocked, the waiting sync finishes within 10 seconds and writes its two rows.
        run.get(10, TimeUnit.SECONDS);
        assertEquals(2, synced().size());
    }
}
