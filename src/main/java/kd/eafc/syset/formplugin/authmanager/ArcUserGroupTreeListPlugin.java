/*
 * Rebuilds the archive user group table eafc_usergroup_user from the platform's user list when the
 * eafc_sync_user toolbar button is clicked. syncUser queries users whose authorization entries are
 * not part-time jobs and have a department, and keeps those that UserGroupFormUtil.isArchiveUser
 * accepts. Then, under a lock and in one transaction, it deletes every existing row and saves one
 * new row per kept user. Last, it refreshes the list view. The other overridden hooks add nothing
 * beyond calling the base class, and the search click does nothing.
 */
package kd.eafc.syset.formplugin.authmanager;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.util.PageUtils;
import kd.eafc.syset.utils.UserGroupFormUtil;

/**
 * 归档用户组（基于用户组基础资料）列表页面插件
 */
public class ArcUserGroupTreeListPlugin extends AbstractTreeListPlugin implements AfterSearchClickListener, RowClickEventListener, ICloseCallBack {

    /**
     * Lock key shared by every sync run, so two runs that take it wait for each other instead of
     * interleaving their delete and save.
     */
    private static final String EAFC_USERGROUP_USER_SYNC_USER_LOCK="EAFC_USERGROUP_USER_SYNC_USER_LOCK:";
    private static final Log logger = LogFactory.getLog(ArcUserGroupTreeListPlugin.class);

    @Override
    public void click(SearchClickEvent evt) {

    }

    @Override
    public void itemClick(ItemClickEvent args) {
        super.itemClick(args);
        //点击按钮时，执行用户同步操作
        String itemKey = args.getItemKey();
        // Only this item key starts the sync; other items get just the base handling already done
        // by super.itemClick.
        if ("eafc_sync_user".equals(itemKey)){
            syncUser();
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

    }

    /**
     * The archive check runs before the lock is taken, so only the delete-and-save step is
     * serialized. If no user passes the check, the table is still cleared and left empty.
     */
    private void syncUser(){
        //搜索全宗授权分录中岗位非兼职，部门不为空的用户
        QFilter filter = new QFilter("entryentity.ispartjob", QCP.equals,false).and("entryentity.dpt", QCP.is_notnull,"");
        DynamicObjectCollection users = QueryServiceHelper.query("bos_usergroup_user",
                "id,number,name,username", filter.toArray());
        List<DynamicObject> permUsers=  new ArrayList<>(8);
        for (DynamicObject user : users) {
            // 判断user用户是不是归档用户，如果是，添加到归档用户组数据中
            long userId=  user.getLong("id");
            boolean archiveUser = UserGroupFormUtil.isArchiveUser(userId);
            if (archiveUser){
                permUsers.add(user);
            }
        }
        //插入到归档用户数据中
        try (DLock lock= DLock.create(EAFC_USERGROUP_USER_SYNC_USER_LOCK)) {
            lock.lock();
            try{
                // Delete and save share this transaction, and any throwable marks it for rollback,
                // so a failed save also undoes the delete and the old rows remain.
                TXHandle txHandle = TX.required();
                try {
                    MainEntityType userGroupType = EntityMetadataCache.getDataEntityType("eafc_usergroup_user");
                    List<DynamicObject> arcGroupObjs= new ArrayList(8);
                    //清空数据
                    DeleteServiceHelper.delete("eafc_usergroup_user", new QFilter[0]);
                    for (DynamicObject user : permUsers) {
                        DynamicObject dyObj = new DynamicObject(userGroupType);
                        dyObj.set("eafc_name", user.getString("name"));
                        dyObj.set("eafc_username", user.getString("username"));
                        dyObj.set("number", user.getString("number"));
                        dyObj.set("eafc_usergroup",user.getLong("id"));
                        arcGroupObjs.add(dyObj);
                    }
                    SaveServiceHelper.save(arcGroupObjs.toArray(new DynamicObject[]{}));
                } catch (Throwable throwable){
                    txHandle.markRollback();
                    throw throwable;
                } finally {
                    if (txHandle!= null) {
                        txHandle.close();
                    }
                }
            }catch (KDBizException businessException) {
                logger.error("用户信息同步失败");
            } finally{
                lock.unlock();
            }
        }
        // 前台刷新用户
        PageUtils.refreshList((IListView)this.getView());
    }

}
