/*
 * During a batch import of archive orgs, creates or updates the matching org-structure records
 * (eafc_org_structure) inside the operation's transaction. Orgs are handled in array order: each
 * gets a structure that is found or new, is linked to its parent's structure, marks that parent as
 * non-leaf and derives its full number, id and name paths from the parent's, joined with "!". A
 * map keyed by org id caches both loaded structures and those built in this batch, so a parent
 * earlier in the same batch is found without a database read. New structures and changed ones are
 * saved in two separate save operations at the end.
 */
package kd.eafc.syset.opplugin.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.syset.EafcOrgStructureConstant;

public class EafcOrgInitStructForImpOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Name and number are loaded because they are copied into the structure and its full
        // paths.
        e.getFieldKeys().add("name");
        e.getFieldKeys().add("number");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        OperateOption option = this.getOption();
        // If the option variable is missing or cannot be read, the value stays "false" and the
        // plugin does nothing.
        String batchimport = "false";

        try {
            batchimport = option.getVariableValue("batchimport");
        } catch (Exception e1) {
            // 未设置导入变量时保持默认值
        }

        if ("true".equals(batchimport)) {
            DynamicObject[] infos = e.getDataEntities();
            Map<Object, DynamicObject> map = new HashMap<>(16);
            List<DynamicObject> addList = new ArrayList<>();
            List<DynamicObject> updateList = new ArrayList<>();

            for (int i = 0; i < infos.length; i++) {
                DynamicObject info = infos[i];
                // An org without an id gets one now, so its structure and its full id path can
                // refer to it before the org itself is stored.
                if (info.get("id") == null || info.getLong("id") == 0L) {
                    info.set("id", ORM.create().genLongId(EafcOrgStructureConstant.DT));
                }

                // Looks up the cache first, then the stored structure whose eafc_arcorg is this
                // org.
                DynamicObject structureObj = this.getStruct(map, info.get("id"));
                if (structureObj == null) {
                    structureObj = new DynamicObject(EafcOrgStructureConstant.DT);
                    structureObj.set("id", ORM.create().genLongId(EafcOrgStructureConstant.DT));
                    structureObj.set("name", info.get("name"));
                    structureObj.set("number", info.get("number"));
                    structureObj.set("eafc_arcorg", info.getPkValue());

                    // A new structure starts as a leaf; the flag is cleared once a child of it is
                    // processed.
                    structureObj.set("eafc_isleaf", "1");
                    addList.add(structureObj);
                } else {
                    // A structure already queued as new is not queued again as an update, so it is
                    // saved only once.
                    boolean isExistAdd = this.isExistAdd(addList, structureObj);
                    if (!isExistAdd) {
                        updateList.add(structureObj);
                    }
                }

                DynamicObject parentStruct = null;
                // eafc_parent takes precedence over fpy_parent_arcorg. With neither set, the org is
                // a root and its own number, id and name are its full path.
                if (info.getDynamicObject("eafc_parent") != null) {
                    structureObj.set("eafc_arcorg_parent", info.getDynamicObject("eafc_parent").get("id"));
                    parentStruct = this.getStruct(map, info.getDynamicObject("eafc_parent").get("id"));
                } else if (info.getDynamicObject("fpy_parent_arcorg") != null) {
                    structureObj.set("eafc_arcorg_parent", info.getDynamicObject("fpy_parent_arcorg").get("id"));
                    parentStruct = this.getStruct(map, info.getDynamicObject("fpy_parent_arcorg").get("id"));
                }

                // Caching under the org's key lets later children in the batch find this structure
                // as their parent.
                map.put(info.getPkValue(), structureObj);
                if (parentStruct != null) {
                    // Only the first child clears the leaf flag, so the parent is queued for
                    // update at most once through this path.
                    if (parentStruct.getBoolean("eafc_isleaf")) {
                        parentStruct.set("eafc_isleaf", false);
                        boolean isExistAdd = this.isExistAdd(addList, parentStruct);
                        if (!isExistAdd) {
                            updateList.add(parentStruct);
                        }
                    }

                    // Example: parent full number "01!0101" and org number "010101" give
                    // "01!0101!010101". A parent that comes later in the batch and has no stored
                    // structure is not found here, so its child gets root paths.
                    structureObj.set("eafc_fullnumber", parentStruct.getString("eafc_fullnumber") + "!" + info.getString("number"));
                    structureObj.set("eafc_fullfid", parentStruct.getString("eafc_fullfid") + "!" + info.getString("id"));
                    structureObj.set("eafc_fullname", parentStruct.getString("eafc_fullname") + "!" + info.getString("name"));
                } else {
                    structureObj.set("eafc_fullnumber", info.getString("number"));
                    structureObj.set("eafc_fullfid", info.getString("id"));
                    structureObj.set("eafc_fullname", info.getString("name"));
                }
            }

            // The lists hold references, so fields set after an object was queued are included in
            // these saves. New structures are saved before updated ones.
            if (!addList.isEmpty()) {
                SaveServiceHelper.saveOperate("save", "eafc_org_structure",
                    addList.toArray(new DynamicObject[0]), OperateOption.create());
            }

            if (!updateList.isEmpty()) {
                SaveServiceHelper.saveOperate("save", "eafc_org_structure",
                    updateList.toArray(new DynamicObject[0]), OperateOption.create());
            }

        }
    }

    /**
     * Matches by primary key with a linear scan of the new-structure list.
     */
    protected boolean isExistAdd(List<DynamicObject> addList, DynamicObject parentStruct) {
        boolean isExistAdd = false;

        for(int j = 0; j < addList.size(); ++j) {
            if (addList.get(j).getPkValue().equals(parentStruct.getPkValue())) {
                isExistAdd = true;
                break;
            }
        }

        return isExistAdd;
    }

    /**
     * A structure missing from both the cache and the database returns null and is not cached, so
     * later lookups for that org query the database again.
     */
    public DynamicObject getStruct(Map<Object, DynamicObject> map, Object orgid) {
        if (map.get(orgid) != null) {
            return map.get(orgid);
        } else {
            DynamicObject parentStruct = BusinessDataServiceHelper.loadSingle("eafc_org_structure", new QFilter("eafc_arcorg", "=",  orgid).toArray());
            if (parentStruct != null) {
                map.put(orgid, parentStruct);
                return parentStruct;
            } else {
                return null;
            }
        }
    }
}
