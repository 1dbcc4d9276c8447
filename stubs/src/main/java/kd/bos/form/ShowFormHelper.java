package kd.bos.form;

import kd.bos.list.ListShowParameter;

/** Stand-in for the host platform: show parameter helpers */
public class ShowFormHelper {
    /** The show parameter of an F7 list of an entity. */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(formId);
        p.setLookUp(true);
        p.setMultiSelect(isMultiSelect);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
