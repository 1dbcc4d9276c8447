/*
 * Clears the locally cached organisation mapping when a save transaction begins, so later readers
 * of that cache do not keep mapping data from before the save.
 */
package kd.eafc.syset.opplugin.org;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.eafc.common.util.CacheHelper;

/**
 * desc: 业务单元操作插件
 */
public class SysetOrgMappingOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String optKey = e.getOperationKey();
        // Only save resets the cache; other operations leave it as it is.
        if("save".equals(optKey)){
            //清空绑定的缓存
            CacheHelper.setLocalVal("EAFC_LOCAL_SYSET_ORGMAPP_CACHE","");
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String optKey = e.getOperationKey();
    }
}
