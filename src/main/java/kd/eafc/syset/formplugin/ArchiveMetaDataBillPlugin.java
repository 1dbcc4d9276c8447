/*
 * Fills in an archive metadata code before save. When the toolbar's save item is clicked and the
 * code is blank, it copies the business id and data type from the parent view's show parameters,
 * builds a prefix, finds the newest record for the same pair and stores the prefix plus the next
 * index. Any exception cancels the save, shows an error on the parent view and closes this form.
 */
package kd.eafc.syset.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class ArchiveMetaDataBillPlugin extends AbstractBillPlugIn {

    private static final Log logger = LogFactory.getLog(ArchiveMetaDataBillPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item clicks on this toolbar reach beforeItemClick only after this registration.
        this.addItemClickListeners("eafc_toolbarap");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String operationKey = evt.getOperationKey();

        switch (operationKey) {
            case "save": {
                try {
                    Object value = getModel().getValue("eafc_code");
                    // A code is generated only when the current one is blank; an existing code is
                    // kept. A null value throws here and takes the error path.
                    if (!StringUtils.isNotBlank(value.toString())) {
                        IFormView parentView = this.getView().getParentView();
                        FormShowParameter formShowParameter = parentView.getFormShowParameter();
                        Object busType = formShowParameter.getCustomParam("busType");
                        Object busId = formShowParameter.getCustomParam("busId");
                        Object dataType = formShowParameter.getCustomParam("dataType");
                        getModel().setValue("eafc_business_type", busId);
                        getModel().setValue("eafc_data_type", dataType);
                        // Data type "2" uses the fixed prefix "M". Otherwise the prefix is the
                        // number of the busId record, loaded from the entity named by busType.
                        String busTypeCode = "M";
                        if (!"2".equals(dataType)) {
                            DynamicObject businessObject = BusinessDataServiceHelper.loadSingle(busId, busType.toString(), "number");
                            busTypeCode = businessObject.get("number").toString();
                        }
                        QFilter qFilter = new QFilter("eafc_business_type", "=", busId);
                        qFilter.and(new QFilter("eafc_data_type", "=", dataType));
                        // Sorting by id descending with a limit of 1 fetches the record with the
                        // highest id for this business type and data type.
                        DynamicObject[] latest = BusinessDataServiceHelper.load("eafc_archive_metadata", "eafc_code",
                                new QFilter[]{qFilter}, "id desc", 1);
                        int indexNo = 1;
                        if (null != latest && latest.length > 0) {
                            String eafcCode = latest[0].getString("eafc_code");
                            // Strips the prefix and parses the rest. For example, prefix "AB" and
                            // latest code "AB7" give 8 and so the code "AB8"; with no earlier
                            // record the code is "AB1". A remainder that is not a number throws
                            // and cancels the save.
                            indexNo = Integer.parseInt(eafcCode.substring(busTypeCode.length()));
                            indexNo++;
                        }

                        getModel().setValue("eafc_code", busTypeCode + indexNo);
                    }
                } catch (Exception e) {
                    // Cancelling stops the save, so no record is stored without a code.
                    evt.setCancel(true);
                    getView().getParentView().showErrorNotification(ResManager.loadKDString("保存元数据失败,请联系管理员",
                            "ArchiveMetaDataBillPlugin_0", "eafc-syset", new Object[0]));
                    getView().sendFormAction(getView().getParentView());
                    getView().close();
                    logger.error("保存元数据失败", e);
                }

            }

            default:
                break;
        }
    }


}
