/*
 * Validates custom archive-number rule bills for two operations, attaching errors per bill through
 * addErrorMessage. On "save", each bill's entries are checked for layout (serial-basis use and the
 * position of the serial-number entry), then for required values, then for an enabled rule with
 * the same numbering tree and an overlapping business type in the database. On "enable", the same
 * conflict check runs against both the database and the other bills enabled in the same batch. A
 * layout error on save ends that bill's checks, so its required-value and conflict checks are not
 * run.
 */
package kd.eafc.syset.opplugin.arcnumber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.constant.syset.EafcCustomArcnumberConstant;
import kd.eafc.common.enums.customarc.CustomArcMetaEnums;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;

/**
 * 自定义档号单据体校验.
 */
public class CustomArcNumberValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Any operation key other than save or enable adds no errors.
        String opKey= this.getOperateKey();
        switch (opKey){
            case "save":
                checkSave();
                break;
            case "enable":
                checkEnable();
                break;

        }
    }

    /**
     * 保存处理.
     */
    private void checkSave() {
        // Each bill runs layout checks, then checkMust, then checkRepeat with an empty list, so at
        // save time only database conflicts are reported, not conflicts among bills in the same
        // batch.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject modelEntity = dataEntity.getDataEntity();
            String numTreeNum = modelEntity.getString("eafc_custom_numtree.number");
            DynamicObjectCollection entrys = modelEntity.getDynamicObjectCollection("eafc_entryentity");
            // A bill with no entries skips the layout checks here; checkMust reports it as missing
            // rules.
            if( entrys!=null && !entrys.isEmpty()){
                // Only the numbering trees numbered SYS_005 and SYS_007 may use the VAR_4 serial
                // basis; under any other tree a single entry with that basis rejects the bill.
                if( !"SYS_005".equals(numTreeNum) && !"SYS_007".equals(numTreeNum)){
                    if (entrys.stream().anyMatch(item -> EafcCustomArcnumberConstant.Serialbasis.VAR_4.getValue().equals(
                        item.getString("eafc_serialbasis")))) {
                        addErrorMessage(dataEntity,
                            ResManager.loadKDString("除了盒号规则,当前编号规则不能使用非依据的流水号依据规则 ",
                                "CustomArcNumberValidator_0","eafc-syset",new Object[0]));
                        continue;
                    }
                }

                // The first entry of attribute type VAR_4 must be the last entry. Example: entries
                // [A, VAR_4, B] give index 1 against size-1 = 2, so the bill fails, while [A, B,
                // VAR_4] gives 2 == 2 and passes. With two VAR_4 entries the first is never last,
                // so that also fails.
                Optional<DynamicObject> firstSerialOpt = entrys.stream().filter(
                    item -> EafcCustomArcnumberConstant.Attributetype.VAR_4.getValue().equals(item.getString("eafc_attributetype"))).findFirst();
                if (firstSerialOpt.isPresent() && entrys.indexOf(firstSerialOpt.get()) != entrys.size() - 1) {
                    addErrorMessage(dataEntity,
                        ResManager.loadKDString("流水号后不能存在其他编码 ",
                            "CustomArcNumberValidator_1","eafc-syset",new Object[0]));
                    continue;
                }
            }
            //必填校验
            checkMust(dataEntity);
            //重复校验
            checkRepeat(new ArrayList<>(),dataEntity);
        }
    }

    /**
     * 启用处理.
     */
    private void checkEnable() {
        // All bills of the batch are gathered once so each can be compared with every other bill
        // being enabled.
        List<DynamicObject> dyEntityList = Arrays.stream(this.dataEntities)
            .map(item->item.getDataEntity()).collect(Collectors.toList());
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            checkRepeat(dyEntityList,dataEntity);
        }
    }

    /**
     * 重复校验.
     * @param dyEntityList 动态对象列表
     * @param dataEntity 动态对象
     */
    private void checkRepeat(List<DynamicObject> dyEntityList,ExtendedDataEntity dataEntity) {
        // The bill's own id is excluded from both comparisons, so a rule never conflicts with
        // itself.
        DynamicObject checkDyObj = dataEntity.getDataEntity();
        long dataId = checkDyObj.getLong("id");
        long numTreeId = checkDyObj.getLong("eafc_custom_numtree.id");
        DynamicObjectCollection businessMult = checkDyObj.getDynamicObjectCollection("eafc_business_mult");
        // businessTypes holds the ids of the converted business-type objects; the in-batch filter
        // below matches them against fbasedataid_id of the other bills' multi-select rows and also
        // needs the same numbering tree, but does not look at the enable flag.
        List<DynamicObject> businessList = QueryUtil.mulDynamicCollectionConvertDynamicObjectArr(businessMult);
        List<Long> businessTypes = businessList
            .stream().map(item -> item.getLong("id")).collect(Collectors.toList());
        //判断实体里面的单据
        List<DynamicObject> enableDyList = dyEntityList.stream().filter(
            item -> (dataId != item.getLong("id")) && item.getDynamicObjectCollection(
                "eafc_business_mult").stream().anyMatch(
                sonItem -> businessTypes.contains(
                    sonItem.getLong("fbasedataid_id"))) && item.getLong(
                "eafc_custom_numtree.id") == numTreeId).collect(Collectors.toList());

        // A database conflict is another bill sharing at least one business type and the numbering
        // tree, with enable = "1".
        QFilter filter = new QFilter("id", "!=", dataId)
            .and("eafc_business_mult.fbasedataid_id", "in", businessTypes)
            .and("eafc_custom_numtree", "=", numTreeId)
            .and("enable", "=", "1");
        // The database hit and the batch hit can both append the same text, so the message may
        // appear twice, but only one error is added per bill.
        StringBuilder errMsg=new StringBuilder();
        //判断数据库是否存在
        if (QueryServiceHelper.exists("eafc_custom_arcnumber", filter.toArray())) {
            errMsg.append(
                ResManager.loadKDString("不能存在相同适用分类并且启用的规则",
                    "CustomArcNumberValidator_2","eafc-syset",new Object[0]));
        }
        //判断实体里面是否存在
        if (!enableDyList.isEmpty()) {
            errMsg.append(
                ResManager.loadKDString("不能存在相同适用分类并且启用的规则",
                    "CustomArcNumberValidator_2","eafc-syset",new Object[0]));
        }
        if (errMsg.length() > 0) {
            this.addErrorMessage(dataEntity, errMsg.toString());
        }
    }

    /**
     * 必填校验.
     * @param dataEntity 数据对象
     * @return boolean 是否必填校验通过
     */
    private boolean checkMust(ExtendedDataEntity dataEntity) {
        // result turns false on any failure, yet the loop keeps going so every missing value in
        // every entry is reported at once.
        boolean result = true;
        DynamicObject checkDyObj = dataEntity.getDataEntity();
        DynamicObjectCollection entrys = checkDyObj.getDynamicObjectCollection(
            "eafc_entryentity");
        // No entries at all gives one error and ends the check before the loop.
        if(entrys==null || entrys.isEmpty()){
            this.addErrorMessage(dataEntity,ResManager.loadKDString("请录入规则",
                "CustomArcNumberValidator_3","eafc-syset",new Object[0]));
            return false;
        }
        for (DynamicObject entry : entrys) {
            String attributeType = entry.getString("eafc_attributetype");
            String fixVal = entry.getString("eafc_fixval");

            // A length or initial value of 0 is treated as not set by the serial-number checks
            // below.
            int length = entry.getInt("eafc_length");
            int initial = entry.getInt("eafc_initial");

            // Entries of attribute types VAR_1, VAR_5, VAR_6 and VAR_7 all need a non-blank fixed
            // value.
            if (EafcCustomArcnumberConstant.Attributetype.VAR_1.getValue().equals(attributeType)
                || EafcCustomArcnumberConstant.Attributetype.VAR_5.getValue().equals(attributeType)
                || EafcCustomArcnumberConstant.Attributetype.VAR_6.getValue().equals(attributeType)
                || EafcCustomArcnumberConstant.Attributetype.VAR_7.getValue().equals(attributeType)) {
                String fixval = entry.getString("eafc_fixval");
                if (StringUtil.isBlank(fixval)) {
                    this.addErrorMessage(dataEntity,ResManager.loadKDString("请设置分录下的值",
                        "CustomArcNumberValidator_4","eafc-syset",new Object[0]));
                    result = false;
                }
            }
            // VAR_6 entries also need a display format, on top of the fixed value required above.
            if (EafcCustomArcnumberConstant.Attributetype.VAR_6.getValue().equals(attributeType)) {
                String format = entry.getString("eafc_format");
                if (StringUtil.isBlank(format)) {
                    this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("显示格式不能为空",
                            "CustomArcNumberValidator_5","eafc-syset",new Object[0]));
                    result = false;
                }
            }

            if (EafcCustomArcnumberConstant.Attributetype.VAR_1.getValue().equals(attributeType)) {
                // Only VAR_1 entries whose fixed value is in the serial-number list need a length
                // and an initial value. Example: length 4 with initial 0 raises only the
                // initial-value error.
                if (CustomArcMetaEnums.getSerialNumberList().contains(fixVal) && length == 0) {
                    this.addErrorMessage(dataEntity,
                        ResManager.loadKDString(
                            "分录内的长度不能为空", "CustomArcNumberValidator_6","eafc-syset",new Object[0]));
                    result = false;
                }

                if (CustomArcMetaEnums.getSerialNumberList().contains(fixVal) && initial == 0) {
                    this.addErrorMessage(dataEntity,
                        ResManager.loadKDString(
                            "分录内的起止值格式不能为空", "CustomArcNumberValidator_7","eafc-syset",new Object[0]));
                    result = false;
                }
            }
        }
        return result;
    }


}
