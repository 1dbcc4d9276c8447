/*
 * Rejects saving a general-archive configuration when a stored configuration other than itself
 * already uses the same organisation and book type, so a pair already configured elsewhere cannot
 * be saved again. The disable and enable keys route to their own checks.
 */
package kd.eafc.syset.opplugin.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.eafc.common.util.QueryUtil;

public class GeneralArchiveValidator extends AbstractValidator {
    @Override
    public void validate() {
        String opKey = this.getOperateKey();
        switch (opKey) {
            case "save":
                this.checkSave();
                break;
            case "disable":
                this.checkDisable();
                break;
            case "enable":
                this.checkEnable();
                break;
        }
    }

    private void checkSave() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (int i = 0; i < dataEntities.length; i++) {
            final ExtendedDataEntity dataEntity = dataEntities[i];
            final DynamicObject billObj = dataEntity.getDataEntity();
            Long billId = (Long) billObj.getPkValue();
            final DynamicObject arcOrg = QueryUtil.getDynamicObjectOrId("eafc_arc_org", billObj.get("eafc_org"));
            final DynamicObject bookType = QueryUtil.getDynamicObjectOrId("eafc_book_type", billObj.get("eafc_booktype"));
            QFilter qFilter = new QFilter("eafc_org","=",arcOrg.getPkValue())
                    .and("eafc_booktype", "=", bookType.getPkValue());
            // An unsaved record has id 0 and nothing to exclude; a saved record excludes its own
            // row, so re-saving it does not count as a duplicate.
            if(billId != 0){qFilter.and("id", "!=", billId);}
            // A single stored row matching both keys is enough to raise the error; the number of
            // matches does not matter.
            final boolean exists = ORM.create().exists("eafc_general_archive_base", qFilter.toArray());
            if (exists) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请勿重复配置", "GeneralArchiveValidator_0", "eafc-syset", new Object[0]));
            }
        }
    }

    private void checkDisable() {
    }

    private void checkEnable() {
    }
}
