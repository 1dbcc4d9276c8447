/*
 * Pop-up form for adding an extraction rule by hand. afterBindData prefills the extraction field
 * and the transform from the caller's custom parameters, and registerListener wires the OK button.
 * A click on that button packs the extraction field, variable name and transform into a map,
 * returns it to the parent view and closes the pop-up.
 */
package kd.eafc.syset.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 手动添加规则弹窗表单插件
 */
public class AddExtractionRuleFormPlugin extends AbstractFormPlugin {

    private static final String FIELD_EXTRACTION = "extraction_field";
    private static final String FIELD_TRANSFORM = "rule_extracted_transform";
    private static final String FIELD_VARIABLE_NAME = "variable_name";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A parameter that is absent or empty leaves the bound value in place; the variable name
        // is never prefilled.
        Object val = getView().getFormShowParameter().getCustomParam(FIELD_EXTRACTION);
        if (val != null && !val.toString().isEmpty()) {
            getModel().setValue(FIELD_EXTRACTION, val.toString());
            // Refreshes the control so the value set in the model shows on screen.
            getView().updateView(FIELD_EXTRACTION);
        }
        Object transformVal = getView().getFormShowParameter().getCustomParam(FIELD_TRANSFORM);
        if (transformVal != null && !transformVal.toString().isEmpty()) {
            getModel().setValue(FIELD_TRANSFORM, transformVal.toString());
            getView().updateView(FIELD_TRANSFORM);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object src = evt.getSource();
        if (src instanceof Control) {
            String key = ((Control) src).getKey();
            if ("btnok".equals(key)) {
                doConfirm();
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click is not called for the OK button.
        this.addClickListeners("btnok");
    }

    private void doConfirm() {
        String extractionField = safeStr(getModel().getValue(FIELD_EXTRACTION));
        String variableName = safeStr(getModel().getValue(FIELD_VARIABLE_NAME));
        String transform = safeStr(getModel().getValue(FIELD_TRANSFORM));

        // safeStr turns null model values into empty strings, so the parent always receives all
        // three keys with non-null values.
        Map<String, String> result = new HashMap<>(4);
        result.put(FIELD_EXTRACTION, extractionField);
        result.put(FIELD_VARIABLE_NAME, variableName);
        result.put(FIELD_TRANSFORM, transform);

        this.getView().returnDataToParent(result);
        this.getView().close();
    }

    private static String safeStr(Object val) {
        return val == null ? "" : val.toString();
    }
}
