/*
 * Maintains an entry grid that maps source organization and source book codes to archive
 * organizations. Picking archive organizations in the multi-select field adds one entry row per
 * picked organization with fixed defaults, then clears the field. The neworg operation opens that
 * same picker by clicking the field. After binding, a label shows four localized usage tips. On
 * save, rows are checked for repeated pairs of source organization code and source book code, and
 * the save is cancelled with a message listing each repeated pair.
 */
package kd.eafc.syset.formplugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**机构映射编辑页面
 */
public class SysetOrgMappingFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, AfterF7SelectListener{

    /**
     * Control and field keys of the form; fpy_tarorg is both a listened control and the entry
     * field that afterF7Select writes into.
     */
    private static final String FPY_TIPS_SIMPLE_SETP = "fpy_tips_simple_step";
    private static final String FPY_FILE_ORG = "fpy_fileorg";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String ENTRY_FPY_TAR_ORG = "fpy_tarorg";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The multi-select field gets both listeners because its after-select event is what drives
        // row creation in afterF7Select.
        MulBasedataEdit fileOrg = this.getControl(FPY_FILE_ORG);
        fileOrg.addBeforeF7SelectListener(this);
        fileOrg.addAfterF7SelectListener(this);


        // The entry's target organization field only gets the before-select listener, so picking
        // there does not add rows.
        BasedataEdit tarOrg = this.getControl(ENTRY_FPY_TAR_ORG);
        tarOrg.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        String numberMappingTip = ResManager.loadKDString("1、仅支持按照组织编码进行映射，未配置组织映射，系统将默认以接收到的组织编码"
            + "与归档组织编码绝对映射，配置了组织映射系统将优先按照组织映射获取归档数据\n",
            "SysetOrgMappingFormPlugin_0", "eafc-syset");
        String singleTargetTip = ResManager.loadKDString("2、系统来源组织编码不可同时映射多个归档组织\n",
            "SysetOrgMappingFormPlugin_1", "eafc-syset");
        String issueNumberTip = ResManager.loadKDString("3、机构问题仅支持机构问题编码映射\n",
            "SysetOrgMappingFormPlugin_2", "eafc-syset");
        String importTemplateTip = ResManager.loadKDString("4、批量引入组织映射表模板中最少填入字段来源组织编码、归档组织编码，如缺失一方编码，则判断为未导入成功\n",
            "SysetOrgMappingFormPlugin_3", "eafc-syset");
        // The tips are joined in order, and each ends with a newline, so the label shows them on
        // separate lines.
        String tips = numberMappingTip + singleTargetTip + issueNumberTip + importTemplateTip;
        Label label = this.getControl(FPY_TIPS_SIMPLE_SETP);
        label.setText(tips);
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String key = source.getOperateKey();

        // Only save is validated; neworg is redirected to the picker, and other operation keys
        // pass through unchanged.
        if ("save".equals(key)) {
            DynamicObjectCollection coll = getModel().getEntryEntity(ENTRY_ENTITY);
            if (coll != null) {
                int size = coll.size();

                Set<Integer> removeIndexSet = new HashSet<>(8);

                // 来源组织、账套组合不能重复, 包括[为空]的情况
                Set<String> srcZhRepeatSet = new HashSet<>(8);

                // 重复的来源编码组合
                Set<String> repeatNumSet = new LinkedHashSet<>();
                for (int i = 0; i < size; i++) {
                    DynamicObject row = coll.get(i);
                    String srcOrgNum = row.getString("fpy_number");
                    String srcBookNum = row.getString("fpy_srcaccountnum");
                    DynamicObject tarOrg = row.getDynamicObject("fpy_tarorg");
                    String tarBookNum = row.getString("fpy_taraccount");

                    // Both codes are wrapped into one key, so rows (A01, B1) and (A01, B1) both
                    // give [A01:B1] and count as a repeat, while (A01, B1) and (A01, B2) do not.
                    String tmpSrcZhNum = "[" + srcOrgNum + ":" + srcBookNum + "]";
                    String tmpTarZhNum = "[" + tarOrg + ":" + tarBookNum + "]";

                    // add returns false when the key was seen before, so every occurrence after
                    // the first is recorded; the LinkedHashSet keeps each repeated key once, in
                    // first-repeat order.
                    if(!srcZhRepeatSet.add(tmpSrcZhNum)){
                        repeatNumSet.add(tmpSrcZhNum);
                    }
                }

                int[] removeIndexs = removeIndexSet.stream().mapToInt(Integer::intValue).toArray();
                if (removeIndexs.length > 0) {
                    getModel().deleteEntryRows(ENTRY_ENTITY, removeIndexs);
                }

                if (repeatNumSet.size() > 0) {
                    // Repeated keys are joined by commas into the message, e.g. [A01:B1],[A02:B2].
                    String repeatNums = String.join(",", repeatNumSet);
                    this.getView().showMessage(ResManager.loadKDString("保存失败",
                                    "SysetOrgMappingFormPlugin_4", "eafc-syset"),
                            ResManager.loadKDString("系统[来源组织:来源机构/问题]编码(",
                                    "SysetOrgMappingFormPlugin_5", "eafc-syset")
                                    + repeatNums + ResManager.loadKDString(")不可同时映射多个归档组织",
                                    "SysetOrgMappingFormPlugin_6", "eafc-syset"),
                            MessageTypes.Default);
                    // Cancelling stops the save, so nothing is stored until the repeated rows are
                    // changed.
                    args.setCancel(true);
                }

            }


        } else if ("neworg".equals(key)) {
            // Clicking the field starts its selection; the result arrives later in afterF7Select.
            MulBasedataEdit fileOrg = this.getControl(FPY_FILE_ORG);
            fileOrg.click();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        // 为选中的每个归档组织新增一行分录
        ListSelectedRowCollection coll = evt.getListSelectedRowCollection();
        // A null or empty selection leaves the grid and the field unchanged.
        if (coll != null && coll.size() > 0) {
            IDataModel model = getModel();
            DynamicObjectCollection entryEntity = model.getEntryEntity(ENTRY_ENTITY);

            // 新增行默认账套类型
            DynamicObject bookType = BusinessDataServiceHelper.newDynamicObject("eafc_book_type");
            // One book type object is built before the loop with a fixed id and set on every row
            // added in this selection.
            bookType.set("id", 1467364546044767232L);

            for (ListSelectedRow row : coll) {
                // Each row gets its own archive organization object that carries only the selected
                // primary key.
                DynamicObject orgInfo = BusinessDataServiceHelper.newDynamicObject("eafc_arc_org");

                Object pk = row.getPrimaryKeyValue();
                // A selected row without a primary key is skipped and adds no entry.
                if (pk == null) {
                    continue;
                }
                orgInfo.set("id", pk);
                DynamicObject newRow = entryEntity.addNew();
                newRow.set(ENTRY_FPY_TAR_ORG, orgInfo);
                newRow.set("fpy_taraccount", bookType);
                // Rows added here always use mapping type number and have no source codes yet, so
                // picking two organizations and saving before filling them in makes their equal
                // empty keys collide in the save check.
                newRow.set("fpy_mappingtype", "number");
            }
            // Clearing the field lets it act only as a picker; picking the same organizations
            // again adds fresh rows.
            model.setValue(FPY_FILE_ORG, null);
            // 调用updateEntryCache方法来更新明细数据中的属性
            getModel().updateEntryCache(entryEntity);
            this.getView().updateView(ENTRY_ENTITY);
        }
    }
}
