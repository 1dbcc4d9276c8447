/*
 * Checks the chooser for the arrangement mode after the numbering seed loads. Scripts show the
 * form and change eafc_selectbind, and current() reads the resulting fnumber straight from the
 * database, so each switch is seen where it is stored. A second script adds a business category
 * through its editor, then opens the category editor and the layout editor from focused list rows.
 */
package kd.eafc.syset.formplugin.archivecode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.stub.Console;
import kd.bos.stub.Store;

/** N5: the chooser shows and switches the arrangement mode kept in tk_eafc_manager_type, and opens the editors. */
class SelectManagerConfigFormPluginTest {

    @BeforeEach
    void seed() {
        Store.reset();
        Store.loadSeed("numbering/seed.yaml");
    }

    /**
     * Reads fnumber of the row flagged fk_eafc_combofield '1', or null when no row matches.
     */
    private static String current() {
        return DB.query(new DBRoute("fi.eafc"), "SELECT fnumber FROM tk_eafc_manager_type WHERE fk_eafc_combofield = '1'",
                rs -> rs.next() ? rs.getString(1) : null);
    }

    @Test
    void showSwitchModeAndOpenEditors() {
        String out = Console.run(String.join("\n", "open eafc_select_manager_config", "show", "set eafc_selectbind 2"));
        // show runs before the set, so the model line shows the seeded mode 1; the stored value
        // changes once 2 is set, and reopening the form shows 2.
        assertTrue(out.contains("model: eafc_select_manager_config {id=0, eafc_selectbind=1}"), out);
        assertEquals("按件整理", current());
        assertTrue(Console.run("open eafc_select_manager_config\nshow\n").contains("eafc_selectbind=2}"));
        // No save is issued, so each set writes the mode through at once; switching back gives the
        // other stored text.
        Console.run("open eafc_select_manager_config\nset eafc_selectbind 1\n");
        assertEquals("按卷整理", current());

        String editors = Console.run(String.join("\n", "open eafc_select_manager_config",
                "op addbusinesstype", "set number YB", "set name 月报", "op save", "close",
                "rowfocus eafc_business_billlistap 2001", "op categoryedit", "show", "close",
                "rowfocus eafc_billlistap 3001", "op genercodeedit"));
        assertTrue(editors.contains("open: eafc_business_type_edit params={\"operate\":\"add\"}\ntitle: 新增三级门类"), editors);
        assertTrue(editors.contains("saved: eafc_business_type "), editors);
        // the chooser lists its categories, and again with the new one after it is saved
        assertTrue(editors.contains("list: eafc_business_billlistap eafc_business_type filter=[] rows=3\n"), editors);
        assertTrue(editors.contains("list: eafc_business_billlistap eafc_business_type filter=[] rows=4\n"), editors);
        assertTrue(editors.contains("name=月报\n"), editors);
        // Focusing row 2001 opens the category editor loaded with that record's id, number and
        // name.
        assertTrue(editors.contains("model: eafc_business_type_edit {id=2001, number=PZ, name=记账凭证"), editors);
        assertTrue(editors.contains("open: eafc_book_manager_layout pk=3001"), editors);
    }
}
