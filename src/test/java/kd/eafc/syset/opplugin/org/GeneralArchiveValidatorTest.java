/*
 * Saves eafc_general_archive_base records keyed by org and book type. A second record with the
 * same pair is refused. A different book type, or saving the stored record again, passes. The
 * counts run over every record of the entity, and the count of 1 after the first save shows the
 * seed holds none.
 */
package kd.eafc.syset.opplugin.org;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

/** O9: the save operation of eafc_general_archive_base runs GeneralArchiveValidator. */
class GeneralArchiveValidatorTest {

    private static final String ENTITY = "eafc_general_archive_base";

    @BeforeEach
    void seed() {
        Store.reset();
        Store.loadSeed("data/general-archive.yaml");
    }

    private static OperationResult save(DynamicObject obj) {
        // Saves one record per call, so the first message of the result belongs to that record.
        return OperationServiceHelper.executeOperate("save", ENTITY, new DynamicObject[] {obj}, OperateOption.create());
    }

    private static DynamicObject config(long orgId, long bookTypeId) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        obj.set("eafc_org", orgId);
        obj.set("eafc_booktype", bookTypeId);
        return obj;
    }

    @Test
    void secondConfigOfSameOrgAndBookTypeIsRefused() {
        assertTrue(save(config(1001L, 2001L)).isSuccess());

        OperationResult again = save(config(1001L, 2001L));
        assertFalse(again.isSuccess());
        assertEquals("请勿重复配置", again.getAllErrorOrValidateInfo().get(0).getMessage());
        // Still one stored record, because the refused save wrote nothing.
        assertEquals(1, QueryServiceHelper.query(ENTITY, "id", null).size());

        // Same org with another book type is not a duplicate, giving two records.
        assertTrue(save(config(1001L, 2002L)).isSuccess());
        assertEquals(2, QueryServiceHelper.query(ENTITY, "id", null).size());
    }

    @Test
    void savingAStoredConfigAgainIsNotItsOwnDuplicate() {
        DynamicObject obj = config(1001L, 2001L);
        assertTrue(save(obj).isSuccess());

        // The reloaded record keeps its primary key, so the duplicate check has to skip the record
        // itself. Otherwise this rename would be refused as a repeat of the same pair.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), ENTITY);
        stored.set("name", "总账归档");
        assertTrue(save(stored).isSuccess());
        assertEquals("总账归档", BusinessDataServiceHelper.loadSingle(obj.getPkValue(), ENTITY).getString("name"));
    }
}
