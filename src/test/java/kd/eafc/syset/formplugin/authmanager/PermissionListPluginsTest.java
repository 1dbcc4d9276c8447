/*
 * Opens each of the three permission lists with show and checks that the transcript carries the
 * expected form show parameters, each as a quoted key/value pair. APPS and DIM are shared by all
 * three lists. A second test passes filters when the user group list opens, to see which id filter
 * it removes.
 */
package kd.eafc.syset.formplugin.authmanager;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.Console;
import kd.bos.stub.Store;

/** A2: the role, business role and user group lists open the host's lists on the archive dimension. */
class PermissionListPluginsTest {

    /**
     * The match is on exact text, so the app numbers must appear in this order.
     */
    private static final String APPS = "\"FormShowParam_appNum\":\"ecollect,estore,efr,efm,earuse,esyset,ebase\"";
    private static final String DIM = "\"FormShowParam_dimension\":\"DIM_EAFC_ARCHIVE\"";

    @BeforeEach
    void seed() {
        Store.reset();
        Store.loadSeed("users/seed.yaml");
    }

    @Test
    void listsGetTheirShowParameters() {
        String role = Console.run("list eafc_perm_role_list\nshow");
        // The users seed gives two roles.
        assertTrue(role.contains("rows=2"), role);
        for (String p : List.of(DIM, APPS, "\"FormShowParam_ShowForSpecialUser\":\"true\"",
                "\"formShowParm_RoleAssignFormName_left\":\"eafc_perm_roleorguser\"",
                "\"formShowParm_RoleAssignFormName_right\":\"eafc_perm_roleuserorg\"",
                "\"FormShowParam_itemName_dim2user\":\"分配全宗用户\"", "\"FormShowParam_itemName_user2dim\":\"分配用户全宗\"",
                "\"FormShowParam_itemName_dim2usrgrp\":\"分配全宗用户组\"")) {
            assertTrue(role.contains(p), p + "\n" + role);
        }
        String bizRole = Console.run("list eafc_perm_bizrole_list\nshow");
        // The business role list carries the control type name in place of the role assignment
        // forms.
        for (String p : List.of(DIM, APPS, "\"FormShowParam_ShowForSpecialUser\":\"true\"", "\"FormShowParam_CtrlType_Name\":\"归档组织\"")) {
            assertTrue(bizRole.contains(p), p + "\n" + bizRole);
        }
        String group = Console.run("list eafc_usergroup_tree_list\nshow");
        for (String p : List.of(DIM, APPS, "\"formShowParam_formName_assignRole\":\"eafc_user_assignrole\"",
                "\"formShowParam_formName_assignPerm\":\"eafc_user_assignperm\"",
                "\"formShowParam_formName_assignBizRole\":\"perm_user_assignbizrole\"", "\"FormShowParam_CtrlType_Name\":\"归档组织\"")) {
            assertTrue(group.contains(p), p + "\n" + group);
        }
    }

    @Test
    void userGroupListDropsOnlyTheFirstIdFilter() {
        // Of the two id filters, the in-filter comes first and is dropped; the later id = 3001
        // stays, and so does the name filter. The second list has no id filter, and its filter
        // passes unchanged.
        String out = Console.run("list eafc_usergroup_tree_list filters=[['name','=','张三'],['id','in',[3001,3002]],['id','=',3001]]\n"
                + "list eafc_usergroup_tree_list filters=[['name','=','张三']]\n");
        assertTrue(out.contains("filter=[name = 张三, id = 3001] "), out);
        assertTrue(out.contains("filter=[name = 张三] "), out);
    }
}
