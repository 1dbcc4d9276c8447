/*
 * Decides whether a user is an archive user with a single exists query on perm_userrole for any
 * row pairing that user with the DIM_EAFC_ARCHIVE dimension type.
 */
package kd.eafc.syset.utils;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 归档用户组工具
 */
public class UserGroupFormUtil {

    /**
     * 归档控制维度，与角色、业务角色、用户组列表插件指定的控制维度一致
     */
    private static final String DIM_EAFC_ARCHIVE = "DIM_EAFC_ARCHIVE";

    private UserGroupFormUtil() {
    }

    /**
     * 判断用户是否为归档用户：在归档控制维度下分配过角色的用户
     *
     * @param userId 用户id
     * @return 是否归档用户
     */
    public static boolean isArchiveUser(long userId) {
        // The two conditions are ANDed; which role was assigned does not matter, any such row
        // counts.
        QFilter filter = new QFilter("user", QCP.equals, userId).and("dimtype", QCP.equals, DIM_EAFC_ARCHIVE);
        return QueryServiceHelper.exists("perm_userrole", filter.toArray());
    }
}
