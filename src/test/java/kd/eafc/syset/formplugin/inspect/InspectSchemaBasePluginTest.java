/*
 * Exercises the inspection schema form through the console. Ticking an eafc_enable box feeds the
 * codes in eafc_detection_type. Saving writes one JSON object per item code into the real,
 * integrity and safe config fields. Opening a stored schema reads that JSON back into the form
 * fields. A save is refused when another schema of the same org already has that priority.
 */
package kd.eafc.syset.formplugin.inspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Console;
import kd.bos.stub.Store;

/** Q3: the inspection schema: defaults, detection-type ticks, JSON written after save and read back, priority clash. */
class InspectSchemaBasePluginTest {

    @BeforeEach
    void seed() {
        Store.reset();
        Store.loadSeed("inspect/inspect.yaml");
    }

    private static DynamicObject schema(String number) {
        // Looks the schema up by number and yields null when none has it; the refusal check
        // depends on that.
        return BusinessDataServiceHelper.loadSingle("eafc_inspect_schema", new QFilter[] {new QFilter("number", "=", number)});
    }

    @Test
    void createTickSaveThenSamePriorityIsRefused() {
        // S002 takes priority 2 and saves. S003 asks for priority 1, which another schema of the
        // same org already holds, so its save is cancelled.
        String out = Console.run(String.join("\n",
                "open eafc_inspect_schema",
                "set number S002",
                "set eafc_priority_level 2",
                "set eafc_enable_js1_2 true",
                "set eafc_enable_js2_4 true",
                "set pdf_js2_4 true",
                "set fpy_item_add_l_js1_2 true",
                "op save",
                "open eafc_inspect_schema",
                "set number S003",
                "set eafc_priority_level 1",
                "op save"));
        assertTrue(out.contains("saved: eafc_inspect_schema"), out);
        assertTrue(out.contains("error: 同一组织下不能存在相同优先级的配置项"), out);
        assertTrue(out.contains("cancel: save"), out);
        DynamicObject s = schema("S002");
        assertEquals(100000L, s.getLong("createorg_id"));
        // Ticking js1_2 and js2_4 yields codes 1 and 2, the digit after js in each item code.
        assertEquals("1,2", s.getString("eafc_detection_type"));
        JSONObject real = JSON.parseObject(s.getString("eafc_real_config_tag"));
        // With only the fpy_item_add_l box ticked, the saved items are 1,2,3,4 and the level is 1.
        assertEquals(JSON.parseObject("{\"fpy_item_add\":\"1,2,3,4\",\"eafc_level\":\"1\"}"), real.getJSONObject("js1_2"));
        // An unticked item is written with nothing but its enable flag set to false.
        assertEquals(JSON.parseObject("{\"eafc_enable\":false}"), real.getJSONObject("js1_3"));
        JSONObject integrity = JSON.parseObject(s.getString("eafc_integrity_config_tag"));
        // The integrity item keeps its ticked file formats in a selectedData array; only pdf was
        // set.
        assertEquals(JSON.parseArray("[\"pdf\"]"), integrity.getJSONObject("js2_4").getJSONArray("selectedData"));
        // S003 was never stored because its save was cancelled.
        assertEquals(null, schema("S003"));
    }

    @Test
    void detectionTypeKeepsACodeWhileAnotherItemOfItsTypeIsTicked() {
        String out = Console.run(String.join("\n",
                "open eafc_inspect_schema",
                "set eafc_enable_js4_1 true",
                "set eafc_enable_js1_2 true",
                "set eafc_enable_js1_3 true",
                "set eafc_enable_js1_2 false",
                "show",
                "set eafc_enable_js1_3 false",
                "show",
                "set eafc_enable_gd1_1 true",
                "show"));
        // Splitting on the model prefix puts the three show outputs at indexes 1 to 3; index 0
        // holds what came before the first show.
        String[] shows = out.split("model: ");
        // js1_2 is unticked but js1_3 still carries code 1, so the codes read 1,4 in ascending
        // order.
        assertTrue(shows[1].contains("eafc_detection_type=1,4,"), shows[1]);
        // A newly ticked item gets level 1 by default.
        assertTrue(shows[1].contains("eafc_level_js1_3=1,"), shows[1]);
        // Unticking js1_3 leaves no item of type 1, so only code 4 remains.
        assertTrue(shows[2].contains("eafc_detection_type=4,"), shows[2]);
        // an archive (gd) item maps to no detection type and leaves the codes as they are
        assertTrue(shows[3].contains("eafc_detection_type=4,"), shows[3]);
        // The gd level is the last model field, hence the closing brace instead of a comma.
        assertTrue(shows[3].contains("eafc_level_gd1_1=1}"), shows[3]);
    }

    @Test
    void storedJsonFillsTheFormAndIsWrittenBackAlike() {
        String out = Console.run(String.join("\n", "open eafc_inspect_schema 9702", "show", "op save"));
        // Search from the first model dump only, so text in the open messages cannot match.
        String model = out.substring(out.indexOf("model: "));
        for (String v : new String[] {"eafc_enable_js1_2=true", "eafc_level_js1_2=2", "fpy_item_add_js1_2=1,3",
            "fpy_item_add_l_js1_2=true", "eafc_enable_js1_3=false", "eafc_enable_js2_4=true", "eafc_level_js2_4=3",
            "pdf_js2_4=true", "ofd_js2_4=true", "fpy_item_add_js2_4=1,2,3,4"}) {
            // The trailing comma blocks prefix matches; for example, a level of 2 cannot match 20.
            assertTrue(model.contains(v + ","), v + " in " + model);
        }
        DynamicObject s = schema("S009");
        JSONObject real = JSON.parseObject(s.getString("eafc_real_config_tag"));
        // The stored items 1,3 are written back as read, even though the fpy_item_add_l box is
        // ticked.
        assertEquals(JSON.parseObject("{\"eafc_level\":\"2\",\"fpy_item_add\":\"1,3\"}"), real.getJSONObject("js1_2"));
        assertEquals(JSON.parseObject("{\"eafc_enable\":false}"), real.getJSONObject("js1_3"));
        JSONObject js24 = JSON.parseObject(s.getString("eafc_integrity_config_tag")).getJSONObject("js2_4");
        assertEquals("3", js24.getString("eafc_level"));
        assertEquals(JSON.parseArray("[\"pdf\",\"ofd\"]"), js24.getJSONArray("selectedData"));
        // Saving adds no level object for js4_1 in the safe config.
        assertFalse(s.getString("eafc_safe_config_tag").contains("js4_1\":{\"eafc_level"), s.getString("eafc_safe_config_tag"));
    }
}
