/*
 * Hooks the pack-scheme save operation before its transaction executes and walks the tree entry
 * rows of each scheme being saved; other operation keys pass through untouched.
 */
package kd.eafc.syset.opplugin.packscheme;

import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public class EafcPackSchemeOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // The superclass hook runs first, before the save-only step below.
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        String operationKey = e.getOperationKey();
        if(operationKey.equals("save")){
            this.sortExecutionSequence(dataEntities);
        }
    }

    private void sortExecutionSequence(DynamicObject[] dataEntities) {
        // Each scheme in the array is visited, and its treeentryentity rows are iterated in
        // collection order.
        for (DynamicObject dataEntity : dataEntities) {
            final DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("treeentryentity");

            for (Iterator iterator = entryColl.iterator(); iterator.hasNext();) {
                DynamicObject object = (DynamicObject)iterator.next();

            }
        }
    }

}
