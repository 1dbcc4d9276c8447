package kd.eafc.syset.formplugin.inspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Console;
import kd.bos.stub.FormView;
import kd.bos.stub.Meta;
import kd.bos.stub.Store;

/** Q1/Q2: the plan list and bill are refused by the licence check; behind it the plug-ins' own hooks are driven. */
class InspectPlanTest {

    @BeforeEach
    void seed() {
        Store.reset();
        Store.loadSeed("inspect/inspect.yaml");
    }

    /** opens a form without its metadata plug-ins (the licence refuses them) and hands the hooks to one plug-in */
    private static <T extends AbstractFormPlugin> T attach(FormView view, List<String> lines, T plugin) {
        // The plug-in gets the view first and is then added to the view's plug-in list. Being in
        // that list is what lets later itemClick, model changes and operations in these tests
        // reach it.
        plugin.setView(view);
        view.getPlugins().add(plugin);
        plugin.registerListener(new EventObject(view));
        // Clear whatever the view printed while starting, so assertions see only lines produced
        // after the plug-in is attached.
        lines.clear();
        return plugin;
    }

    private static List<String> withoutPlugins(String formId, Runnable start) {
        // The metadata's plug-in list is changed in place, so the form started inside the run sees
        // it empty.
        List<String> names = Meta.get(formId).plugins;
        List<String> saved = new ArrayList<>(names);
        names.clear();
        try {
            start.run();
        } finally {
            names.addAll(saved);
        }
        // The saved names are returned, but the callers here do not use them.
        return saved;
    }

    /**
     * Bill view of eafc_inspect_plan opened on the given primary key; the tests pass null for a
     * new plan.
     */
    static final class PlanView extends FormView {
        final List<String> lines = new ArrayList<>();

        PlanView(Object pk) {
            super(parameter(pk), Meta.get("eafc_inspect_plan"));
            // start is called from the constructor body after super returns. Field initialisers
            // have run by then, so lines is not null when start prints.
            withoutPlugins("eafc_inspect_plan", this::start);
        }

        private static BillShowParameter parameter(Object pk) {
            BillShowParameter p = new BillShowParameter();
            p.setFormId("eafc_inspect_plan");
            p.setPkId(pk);
            return p;
        }

        @Override
        public void print(String line) {
            lines.add(line);
        }
    }

    @Test
    void licenceRefusesPlanListAndBill() {
        String out = Console.run(String.join("\n",
                "list eafc_inspect_plan",
                "open eafc_inspect_plan",
                "open eafc_inspect_plan 8001"));
        // split with limit -1 keeps trailing empty strings, so the piece count minus one equals
        // the number of refusals even when one ends the output. Three means the list, the new bill
        // and bill 8001 were each refused.
        assertEquals(3, out.split("cancel: 当前产品未获得许可，无法打开此功能", -1).length - 1, out);
        // No list body was printed, so no rows were loaded behind the refusals.
        assertFalse(out.contains("list:"), out);
    }

    @Test
    void newPlanGetsOrgNumberAndSerialOnSave() {
        PlanView view = new PlanView(null);
        BusinessInspectBillPlugin plugin = attach(view, view.lines, new BusinessInspectBillPlugin());
        // Called by hand because the plug-in was attached only after the view had created its
        // data.
        plugin.afterCreateNewData(new EventObject(view));
        view.getModel().setValue("eafc_planname", "方案一");
        // The toolbar save reaches the attached plug-in, which assigns the plan number.
        view.itemClick("bar_save", "tbmain");
        // the counter starts afresh (the cache was reset), so the serials of the stored plans P001 and P002 are passed over
        assertEquals("ORG010003", view.getModel().getValue("eafc_plannum"), view.lines.toString());
        Object pk = view.getModel().getDataEntity().getPkValue();
        // Reloading from the store shows the number was persisted, not just set on the form.
        assertEquals("ORG010003", BusinessDataServiceHelper.loadSingle(pk, "eafc_inspect_plan").getString("eafc_plannum"));

        // saving the stored plan again keeps its number; the next new plan takes the next serial
        view.itemClick("bar_save", "tbmain");
        // Saving a stored plan again leaves the number at ORG010003. Only the new plan in second
        // advances the serial to ORG010004.
        assertEquals("ORG010003", view.getModel().getValue("eafc_plannum"));
        PlanView second = new PlanView(null);
        attach(second, second.lines, new BusinessInspectBillPlugin());
        // The second plan is saved with no plan name set.
        second.itemClick("bar_save", "tbmain");
        assertEquals("ORG010004", second.getModel().getValue("eafc_plannum"));
    }

    @Test
    void panelsFollowTheFlagsOnBindAndOnChange() {
        PlanView view = new PlanView(null);
        BusinessInspectBillPlugin plugin = attach(view, view.lines, new BusinessInspectBillPlugin());
        // The flags are set between beginInit and endInit, so the visibility lines checked below
        // come from afterBindData rather than from change handling.
        view.getModel().beginInit();
        view.getModel().setValue("eafc_contain_bank", true);
        view.getModel().setValue("eafc_amount_verify", true);
        view.getModel().endInit();
        plugin.afterBindData(new EventObject(view));
        assertTrue(view.lines.contains("visible: fpy_advconap=true"), view.lines.toString());
        assertTrue(view.lines.contains("visible: eafc_flexpanelap8=true"), view.lines.toString());
        assertTrue(view.lines.contains("visible: eafc_bill_relation_iv=false"), view.lines.toString());
        // the inspected-field combo: a basedata field gives number and name, archive org and book type are left out
        List<String> items = ((ComboEdit) view.getControl("fpy_eafc_filed")).getComboItems().stream()
                .map(ComboItem::getValue).collect(Collectors.toList());
        assertTrue(items.containsAll(List.of("billno", "eafc_business.number", "eafc_business.name", "eafc_amount")), items.toString());
        assertFalse(items.stream().anyMatch(i -> i.startsWith("eafc_arcorg") || i.startsWith("eafc_book_type")), items.toString());

        // back to voucher with amount checking ticked: the amount panel stays shown, the rule becomes required
        view.getModel().setValue("fpy_planclass", "bank");
        // Clear after switching to bank, so the next checks see only what the switch back to
        // voucher printed.
        view.lines.clear();
        view.getModel().setValue("fpy_planclass", "voucher");
        assertTrue(view.lines.contains("visible: eafc_flexpanelap8=true"), view.lines.toString());
        assertFalse(view.lines.contains("visible: eafc_flexpanelap8=false"), view.lines.toString());
        view.lines.clear();
        view.getModel().setValue("eafc_amount_verify", false);
        // Comparing the whole list checks both the exact lines and their order: the amount panel
        // is hidden before the rounding field is disabled.
        assertEquals(List.of("visible: eafc_flexpanelap8=false", "enable: eafc_round_difference=false"), view.lines);
    }

    @Test
    void listModifyNeedsAtMostOneRowAndBillsOpenInANewTab() {
        List<String> lines = new ArrayList<>();
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("eafc_inspect_plan_list");
        // The instance initialiser runs after the ListView constructor, so start happens with the
        // plug-in list emptied. The print override adds to the lines list of the enclosing method.
        ListView view = new ListView(p, Meta.get("eafc_inspect_plan_list"), "eafc_inspect_plan_list", "eafc_inspect_plan") {
            {
                withoutPlugins("eafc_inspect_plan_list", this::start);
            }

            @Override
            public void print(String line) {
                lines.add(line);
            }
        };
        BusinessInspectListPlugin plugin = attach(view, lines, new BusinessInspectListPlugin());
        view.select(List.of("8001", "8002"));
        // With two rows selected, modify is cancelled with a tip. With one row, below, it passes.
        view.invokeOperation("modify");
        assertTrue(lines.contains("tip: 请选择一条记录"), lines.toString());
        assertTrue(lines.contains("cancel: modify"), lines.toString());
        lines.clear();
        view.select(List.of("8001"));
        view.invokeOperation("modify");
        assertFalse(lines.contains("cancel: modify"), lines.toString());

        BillShowParameter bill = new BillShowParameter();
        // Start from a modal open style, so the assertion shows that beforeShowBill replaced it.
        bill.getOpenStyle().setShowType(ShowType.Modal);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(view, bill);
        plugin.beforeShowBill(e);
        assertEquals(ShowType.MainNewTabPage, e.getParameter().getOpenStyle().getShowType());
    }
}
