/*
 * Handles property changes on the custom archive-number page. It uses the form plugin and data
 * model passed to the constructor, and a FieldUtil built from the same pair. changeByProperty
 * reads only the first ChangeData of an event. It first stops a required VAR_1 segment's display
 * value from being blanked. It then branches on the property name. A new attribute type rebuilds
 * the row through ArcNumberUtil. The two fixed-value fields feed eafc_fixval. A new business
 * selection clears the entry and example and writes a localized sample-rule text.
 */
package kd.eafc.syset.formplugin.arcnumber;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.eafc.common.constant.syset.EafcCustomArcnumberConstant;
import kd.eafc.common.util.FieldUtil;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.syset.utils.ArcNumberUtil;

/**
 * @Description:档号自定义自定义页面监听
 */
public class CustomPageChangePlugin {

    /**
     * Owning form plugin; it is handed to ArcNumberUtil and FieldUtil and used to show tip
     * notifications.
     */
    private AbstractFormPlugin formPlugin;
    /**
     * Model holding the header fields (eafc_custom_numtree, eafc_example, eafc_textfield) and the
     * eafc_entryentity rows that the row indexes below point into.
     */
    private IDataModel dataModel;
    /**
     * Built once in the constructor from the same plugin and model, so its writes land in the same
     * model this class reads.
     */
    private FieldUtil fieldUtil;

    public CustomPageChangePlugin(AbstractFormPlugin formPlugin, IDataModel dataModel){
        this.formPlugin = formPlugin;
        this.dataModel = dataModel;
        this.fieldUtil = new FieldUtil(formPlugin, dataModel);
    }

    /**
     * Both blocks below require a non-empty change set, so an event without one does nothing. Only
     * changeSet[0] is read, so a batch change affecting several rows is handled for its first row
     * only.
     */
    public void changeByProperty(PropertyChangedArgs e){
        //属性值变更时刷新
        String proName = e.getProperty().getName();
        // Created on every call, though only the eafc_attributetype branch below calls it.
        ArcNumberUtil util = new ArcNumberUtil(formPlugin, dataModel);
        ChangeData[] changeSet = e.getChangeSet();
        if(changeSet != null && changeSet.length > 0){
            ChangeData changeData = changeSet[0];
            int rowIndex = changeData.getRowIndex();
            // The required flag is detected by the row label containing the localized "(必选)" text,
            // so the check follows the current language resource rather than a stored flag.
            String fieldLabel = (String) dataModel.getValue("eafc_labelapnum",rowIndex);
            if(StringUtil.isNotBlank(fieldLabel)){
                // 如果为必选属性
                if(fieldLabel.contains(ResManager.loadKDString("(必选)","CustomPageChangePlugin_34", "eafc-syset"))){
                    String attributeType = (String) dataModel.getValue("eafc_attributetype", rowIndex);
                    // 必选编码段的显示值不可清空
                    if(EafcCustomArcnumberConstant.Attributetype.VAR_1.getValue().equals(attributeType)&& proName.equalsIgnoreCase("eafc_fixval_show")){
                        String newValue = (String)changeData.getNewValue();
                        String oldValue = (String)changeData.getOldValue();
                        // An unchanged value needs no guarding. This includes the case where both
                        // old and new values are null.
                        if(StringUtil.equals(newValue,oldValue)){
                            return;
                        }
                        // A blank new value is replaced by the old one before returning. The
                        // eafc_fixval_show branch below therefore never clears eafc_fixval,
                        // eafc_length and eafc_initial for a required VAR_1 row. A non-blank edit
                        // passes through, and that branch then does nothing because it only acts
                        // on blank values.
                        if(StringUtil.isBlank(newValue)){
                            dataModel.setValue(proName,oldValue,rowIndex);
                            formPlugin.getView().showTipNotification(ResManager.loadKDString("必选编码段不可改!","CustomPageChangePlugin_35", "eafc-syset"));
                            return;
                        }
                    }
                }

            }
        }

        // Dispatch on the changed property name, compared case-insensitively; a property matching
        // no branch is ignored.
        if(changeSet != null && changeSet.length > 0){
        if(proName.equalsIgnoreCase("eafc_attributetype")){
            // When no tree is chosen the number becomes an empty string, so no SYS_ number
            // comparison can match it.
            DynamicObject numTree = (DynamicObject) dataModel.getValue("eafc_custom_numtree");
            String numTreeNum = numTree != null?numTree.getString("number"):"";
            ChangeData changeData = changeSet[0];
            int rowIndex = changeData.getRowIndex();
            // String.valueOf turns a null new value into the text "null", so formatEntry always
            // receives a non-null string.
            String attributetype = String.valueOf(e.getChangeSet()[0].getNewValue());
            // eafc_fixval is read before recoverEntry is called, so formatEntry receives the value
            // the row held at the moment of the change, whatever recoverEntry then does to the
            // row. The calls run in a fixed order: recover, then format, then initialize defaults.
            String fixVal = (String) dataModel.getValue("eafc_fixval", rowIndex);
            util.recoverEntry(rowIndex,false);
            util.formatEntry(rowIndex, numTreeNum, fixVal, attributetype);
            util.initDefaultValueFormEntry(rowIndex, numTreeNum,false);
            }else if(proName.equalsIgnoreCase("eafc_fixval_set")) {
            // 固定取值设置 监听
            ChangeData changeData = changeSet[0];
            int rowIndex = changeData.getRowIndex();
            Object newValue = changeData.getNewValue();
            String attributeType = (String) dataModel.getValue("eafc_attributetype",rowIndex);
             // Only VAR_7 rows copy the set value into eafc_fixval; for any other type the edit to
             // eafc_fixval_set stays only in that field.
             if(EafcCustomArcnumberConstant.Attributetype.VAR_7.getValue().equals(attributeType)){
                 fieldUtil.setFieldValue("eafc_fixval",newValue, rowIndex);
             }
        }else if(proName.equalsIgnoreCase("eafc_fixval_show")) {
            // 固定取值显示 监听
            ChangeData changeData = changeSet[0];
            int rowIndex = changeData.getRowIndex();
            String  newValue = (String)changeData.getNewValue();
            String attributeType = (String) dataModel.getValue("eafc_attributetype",rowIndex);
            String fixVal = (String)dataModel.getValue("eafc_fixval", rowIndex);
            // Clearing the display value of a VAR_1, VAR_5 or VAR_6 row also blanks eafc_fixval
            // and zeroes eafc_length and eafc_initial. A non-blank value, or any other type,
            // leaves the row untouched here.
            if( (EafcCustomArcnumberConstant.Attributetype.VAR_1.getValue().equals(attributeType)
                    || EafcCustomArcnumberConstant.Attributetype.VAR_5.getValue().equals(attributeType)
                    || EafcCustomArcnumberConstant.Attributetype.VAR_6.getValue().equals(attributeType))
                    && StringUtil.isBlank(newValue)){
                fieldUtil.setFieldValue("eafc_fixval",newValue, rowIndex);
                fieldUtil.setFieldValue("eafc_length",0, rowIndex);
                fieldUtil.setFieldValue("eafc_initial",0, rowIndex);
            }
        }else if (proName.equalsIgnoreCase("eafc_business_mult"))	{
            ChangeData changeData = changeSet[0];
            // The multi-select value arrives as a collection; it may be null or empty when the
            // selection is cleared.
            DynamicObjectCollection newValue = (DynamicObjectCollection)changeData.getNewValue();
            DynamicObject numTree = (DynamicObject) dataModel.getValue("eafc_custom_numtree");
            String numTreeNum = numTree != null?numTree.getString("number"):"";
            // Only these four tree numbers react. SYS_006 clears the entry and example but has no
            // text branch below, so eafc_textfield keeps whatever text it already held.
            if("SYS_003".equals(numTreeNum) || "SYS_004".equals(numTreeNum)
                    || "SYS_006".equals(numTreeNum) || "SYS_008".equals(numTreeNum)){
                // 清空分录
                dataModel.deleteEntryData("eafc_entryentity");
                // 清除自定义档案示例
                dataModel.setValue("eafc_example", "");
                // With nothing selected the handler stops after clearing, leaving the sample text
                // as it was.
                if(newValue != null && !newValue.isEmpty()){
                    // Only the first object from the converted selection decides the text.
                    // Selecting both PZ and FP under SYS_003 shows a single message, the one for
                    // whichever comes first.
                    DynamicObject business = QueryUtil.mulDynamicCollectionConvertDynamicObjectArr(newValue).get(0);
                    String busNum = business.getString("number");
                    // Under SYS_003 each recognised business number, matched ignoring case (so
                    // "pz" equals "PZ"), gets its file-number sample. An unrecognised number sets
                    // nothing, so the previous text stays.
                    if("SYS_003".equals(numTreeNum)){
                        if("PZ".equalsIgnoreCase(busNum)){
                            dataModel.setValue("eafc_textfield",ResManager.loadKDString("凭证，默认规则示例，文件编号：记0001（凭证字 +凭证号）"
                                    ,"CustomPageChangePlugin_0", "eafc-syset"));
                        }else if ("FP".equalsIgnoreCase(busNum)){
                            dataModel.setValue("eafc_textfield",ResManager.loadKDString("发票，默认规则示例，文件编号：3100213130_15659054（发票号+发票代码）"
                                    ,"CustomPageChangePlugin_1", "eafc-syset"));
                        }else if ("DY".equalsIgnoreCase(busNum)){
                            dataModel.setValue("eafc_textfield",ResManager.loadKDString("业务单据，默认规则示例，文件编号：FK00000001（业务单据编码）"
                                    ,"CustomPageChangePlugin_2", "eafc-syset"));
                        }else if ("HD".equalsIgnoreCase(busNum)){
                            dataModel.setValue("eafc_textfield",ResManager.loadKDString("银行回单，默认规则示例，文件编号：0000000001（银行流水号）"
                                    ,"CustomPageChangePlugin_3", "eafc-syset"));
                        }else if ("ZZ".equalsIgnoreCase(busNum)){
                            dataModel.setValue("eafc_textfield",ResManager.loadKDString("总账，默认规则示例，文件编号：ZZ-202401-0001（ZZ【常量】+会计期间+流水）"
                                    ,"CustomPageChangePlugin_4", "eafc-syset"));
                        }else if ("MXZ".equalsIgnoreCase(busNum)){
                            dataModel.setValue("eafc_textfield",ResManager.loadKDString("明细账，默认规则示例，文件编号：MXZ-202401-0001（MXZ【常量】+会计期间+流水）"
                                    ,"CustomPageChangePlugin_5", "eafc-syset"));
                        }else if ("XJRJZ".equalsIgnoreCase(busNum)){
                            dataModel.setValue("eafc_textfield",ResManager.loadKDString("现金日记账，默认规则示例，文件编号：XJRJZ-20240112-0001（CKRJZ【常量】+会计期间+流水）"
                                    ,"CustomPageChangePlugin_6", "eafc-syset"));
                        }else if ("CKRJZ".equalsIgnoreCase(busNum)) {
                            dataModel.setValue("eafc_textfield", ResManager.loadKDString("银行存款日记账，默认规则示例，文件编号：CKRJZ-20240112-0001（CKRJZ【常量】+会计期间+流水）"
                                    ,"CustomPageChangePlugin_7", "eafc-syset"));
                        }else if ("GDZCKP".equalsIgnoreCase(busNum)) {
                            dataModel.setValue("eafc_textfield", ResManager.loadKDString("固定资产，默认规则示例，文件编号：GDZCKP-20240112-0001（资产编码）"
                                    ,"CustomPageChangePlugin_8", "eafc-syset"));
                        }else if ("YB".equalsIgnoreCase(busNum)) {
                            dataModel.setValue("eafc_textfield", ResManager.loadKDString("月报，默认规则示例，文件编号：YB-202401-0001（YB【常量】+年份+月份+流水）"
                                    ,"CustomPageChangePlugin_9", "eafc-syset"));
                        }else if ("JB".equalsIgnoreCase(busNum)) {
                            dataModel.setValue("eafc_textfield", ResManager.loadKDString("季报，默认规则示例，文件编号：JB-202401-0001（JB【常量】+季度+流水）"
                                    ,"CustomPageChangePlugin_10", "eafc-syset"));
                        }else if ("BNB".equalsIgnoreCase(busNum)) {
                            dataModel.setValue("eafc_textfield", ResManager.loadKDString("半年，默认规则示例，文件编号：BNB-202401-0001（BNB【常量】+半年度+流水）"
                                    ,"CustomPageChangePlugin_11", "eafc-syset"));
                        }else if ("NB".equalsIgnoreCase(busNum)) {
                            dataModel.setValue("eafc_textfield", ResManager.loadKDString("年报，默认规则示例，文件编号：NB-2024-0001（NB【常量】+年份+流水）"
                                    ,"CustomPageChangePlugin_12", "eafc-syset"));
                        }else if ("DZD".equalsIgnoreCase(busNum)) {
                            dataModel.setValue("eafc_textfield", ResManager.loadKDString("银行对账单，默认规则示例，文件编号：DZD-20240112-0002（DZD【常量】+会计期间+流水）"
                                    ,"CustomPageChangePlugin_13", "eafc-syset"));
                        }else if ("YETJB".equalsIgnoreCase(busNum)) {
                            dataModel.setValue("eafc_textfield", ResManager.loadKDString("银行余额调节表，默认规则示例，文件编号：YETJB-20240112-0002（YETJB【常量】+会计期间+流水）"
                                    ,"CustomPageChangePlugin_14", "eafc-syset"));
                        }else if ("SWZL".equalsIgnoreCase(busNum)) {
                            dataModel.setValue("eafc_textfield", ResManager.loadKDString("税务资料，默认规则示例，文件编号：SWZL-202401-0002（SWZL【常量】+会计期间+流水）"
                                    ,"CustomPageChangePlugin_15", "eafc-syset"));
                        }
                    } else if ("SYS_004".equals(numTreeNum)){
                        // Under SYS_004 the same business numbers map to file-title samples
                        // instead of file-number samples. Again, an unmatched number leaves
                        // eafc_textfield unchanged.
                        if("PZ".equalsIgnoreCase(busNum)) {
                            dataModel.setValue("eafc_textfield", ResManager.loadKDString("凭证，默认规则示例， 文件题名：2024-01记（会计期间+凭证字）"
                                    ,"CustomPageChangePlugin_16", "eafc-syset"));
                        } else if ("FP".equalsIgnoreCase(busNum)) {
                            dataModel.setValue("eafc_textfield", ResManager.loadKDString("发票，默认规则示例，文件题名：3100213130纸质专用发票（发票号+发票类型）"
                                    ,"CustomPageChangePlugin_17", "eafc-syset"));
                        } else if ("DY".equalsIgnoreCase(busNum)) {
                            dataModel.setValue("eafc_textfield", ResManager.loadKDString("业务单据，默认规则示例 文件题名：2022-01-01费用报销单（单据日期+单据类型）"
                                    ,"CustomPageChangePlugin_18", "eafc-syset"));
                        } else if ("HD".equalsIgnoreCase(busNum)) {
                            dataModel.setValue("eafc_textfield", ResManager.loadKDString("银行回单，默认规则示例，文件题名：2024-01-01银行回单（交易日期+银行回单【常量】）"
                                    ,"CustomPageChangePlugin_19", "eafc-syset"));
                        } else if ("ZZ".equalsIgnoreCase(busNum)) {
                            dataModel.setValue("eafc_textfield", ResManager.loadKDString("总账，默认规则示例，文件题名： 2024-01记（会计期间+总账【常量】）"
                                    ,"CustomPageChangePlugin_20", "eafc-syset"));
                        } else if ("MXZ".equalsIgnoreCase(busNum)) {
                            dataModel.setValue("eafc_textfield", ResManager.loadKDString("明细账，默认规则示例，文件题名： 2024-01明细账（会计期间+明细账【常量】）"
                                    ,"CustomPageChangePlugin_21", "eafc-syset"));
                        } else if ("XJRJZ".equalsIgnoreCase(busNum)) {
                            dataModel.setValue("eafc_textfield", ResManager.loadKDString("现金日记账，默认规则示例，文件题名： 2024-01现金日记账（会计期间+现金日记账【常量】）"
                                    ,"CustomPageChangePlugin_22", "eafc-syset"));
                        } else if ("CKRJZ".equalsIgnoreCase(busNum)) {
                            dataModel.setValue("eafc_textfield", ResManager.loadKDString("银行存款日记账，默认规则示例，文件题名： 2024-01银行存款日记账（会计期间+银行存款日记账【常量】）"
                                    ,"CustomPageChangePlugin_23", "eafc-syset"));
                        } else if ("GDZCKP".equalsIgnoreCase(busNum)) {
                            dataModel.setValue("eafc_textfield", ResManager.loadKDString("固定资产，默认规则示例，文件题名： 电脑（资产名称）"
                                    ,"CustomPageChangePlugin_24", "eafc-syset"));
                        } else if ("YB".equalsIgnoreCase(busNum)) {
                            dataModel.setValue("eafc_textfield", ResManager.loadKDString("月报，默认规则示例，文件题名： 2024-01资产负债表（年份+月份+报告类型）"
                                    ,"CustomPageChangePlugin_25", "eafc-syset"));
                        } else if ("JB".equalsIgnoreCase(busNum)) {
                            dataModel.setValue("eafc_textfield", ResManager.loadKDString("季报，默认规则示例，文件题名： 第一季度资产负债表（季度+报告类型）"
                                    ,"CustomPageChangePlugin_26", "eafc-syset"));
                        } else if ("BNB".equalsIgnoreCase(busNum)) {
                            dataModel.setValue("eafc_textfield", ResManager.loadKDString("半年，默认规则示例，文件题名： 2024年上半年资产负债表（年份+半年度+报告类型）"
                                    ,"CustomPageChangePlugin_27", "eafc-syset"));
                        } else if ("NB".equalsIgnoreCase(busNum)) {
                            dataModel.setValue("eafc_textfield", ResManager.loadKDString("年报，默认规则示例，文件题名： 2024年资产负债表（年份+报告类型）"
                                    ,"CustomPageChangePlugin_28", "eafc-syset"));
                        } else if ("DZD".equalsIgnoreCase(busNum)) {
                            dataModel.setValue("eafc_textfield", ResManager.loadKDString("银行对账单，默认规则示例，文件题名： 2024-01银行余额调节表（会计期间+银行对账单【常量】）"
                                    ,"CustomPageChangePlugin_29", "eafc-syset"));
                        } else if ("YETJB".equalsIgnoreCase(busNum)) {
                            dataModel.setValue("eafc_textfield", ResManager.loadKDString("银行余额调节表，默认规则示例，文件题名： 2024-01银行余额调节表（会计期间+银行余额调节表【常量】）"
                                    ,"CustomPageChangePlugin_30", "eafc-syset"));
                        } else if ("SWZL".equalsIgnoreCase(busNum)) {
                            dataModel.setValue("eafc_textfield", ResManager.loadKDString("税务资料，默认规则示例，文件题名： 2024-01纳税申报表（会计期间+申报类型）"
                                    ,"CustomPageChangePlugin_31", "eafc-syset"));
                        }
                    } else if ("SYS_008".equals(numTreeNum)){
                     // SYS_008 is the only tree with a fallback: DY gets the document-name rule,
                     // and every other non-empty selection gets the general title-and-code rule.
                     if ("DY".equalsIgnoreCase(busNum)) {
                         dataModel.setValue("eafc_textfield", ResManager.loadKDString("单据的文档的默认规则就是：单据名称_单据编号"
                                 ,"CustomPageChangePlugin_32", "eafc-syset"));
                     } else {
                         dataModel.setValue("eafc_textfield", ResManager.loadKDString("文档的默认规则就是：文件题名_文件编码"
                                 ,"CustomPageChangePlugin_33", "eafc-syset"));
                     }
                    }
                }
            }
        }
    }
}
}
