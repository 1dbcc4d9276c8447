/*
 * Drives the number rule card through Console scripts and checks the enable and visible states of
 * entry fields, the tips and the final printed model of the segment rows. The first test edits a
 * card of CUS_TYPE 1002 and its preset rows. The second saves a rule with a business-field
 * segment, takes the saved pk from the output and reopens the rule to check how the segment is
 * shown.
 */
package kd.eafc.syset.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.Console;
import kd.bos.stub.Store;

/** The segment rules of the number rule card: insertion place, labels, layout per type, values brought back. */
class ArcNumberUtilTest {

    @BeforeEach
    void seed() {
        Store.reset();
        Store.loadSeed("numbering/seed.yaml");
    }

    @Test
    void volumeRuleSegmentInsertedBeforeTheLastTwoAndLaidOutByType() {
        // With row 3 focused, the added card goes in at index 2, ahead of the last two preset
        // rows. It is first set to type 4 and then to type 7, and the edit of row 0 is then
        // rejected.
        String out = Console.run(String.join("\n", "open eafc_custom_arcnumber CUS_TYPE=1002",
                "rowfocus eafc_entryentity 3", "click eafc_addcard",
                "set eafc_attributetype 4 2", "set eafc_attributetype 7 2", "set eafc_fixval_set 档 2",
                "set eafc_fixval_show \"\" 0", "show"));
        // required preset rows are locked; a serial shows its length and initial, a constant its set value
        assertTrue(out.contains("enable: eafc_entryentity[0].eafc_splitsign,eafc_serialbasis=false"), out);
        // Under type 4, the serial row hides the value, basis and format fields.
        assertTrue(out.contains("visible: eafc_entryentity[2].fpy_num_fix,eafc_fixval_set,eafc_fixval_show,eafc_serialbasis,eafc_format=false"), out);
        // Under type 7, the constant row hides the length and initial fields but keeps the set
        // value.
        assertTrue(out.contains("visible: eafc_entryentity[2].fpy_num_fix,eafc_fixval_show,eafc_format,eafc_length,eafc_initial=false"), out);
        // Row 0 is a required row, so editing its shown value brings this tip.
        assertTrue(out.contains("tip: 必选编码段不可改!"), out);
        // Only the text after the final show's model is searched, so the labels checked are the
        // ones left at the end.
        String model = out.substring(out.indexOf("model: "));
        assertTrue(model.contains("eafc_labelapnum=编码一段 (必选), eafc_attributetype=1, eafc_fixval_show=全宗号"), model);
        // The new row takes the third label without the required mark. Its set value 档 is copied
        // into eafc_fixval, while the shown value stays empty.
        assertTrue(model.contains("eafc_labelapnum=编码三段 , eafc_attributetype=7, eafc_fixval_show=, eafc_fixval=档, eafc_fixval_set=档"), model);
        assertTrue(model.contains("eafc_labelapnum=编码四段 (必选), eafc_attributetype=1, eafc_fixval_show=案卷号"), model);
        assertTrue(model.contains("eafc_labelapnum=编码五段 (必选), eafc_attributetype=1, eafc_fixval_show=件号"), model);
    }

    @Test
    void businessFieldSegmentShowsItsFieldPathWhenReopened() {
        String saved = Console.run(String.join("\n", "open eafc_custom_arcnumber CUS_TYPE=1003",
                "pick eafc_business_mult 2001", "click eafc_addcard", "set eafc_attributetype 5 0",
                "rowfocus eafc_entryentity 0", "click eafc_fixval_show",
                "return {'CUS_TYPE':'5','CUS_CURRENT_ROW':'0','valueatributeshow':'编码','valueatribute':'eafc_code'}",
                "click eafc_addcard", "set eafc_attributetype 4 1", "set eafc_length 4 1", "set eafc_initial 1 1", "op save"));
        // Clicking the shown value of a type 5 row opens the attribute popup with the row, the
        // type and an entity key as parameters.
        assertTrue(saved.contains("open: eafc_coderule_attr params={\"CUS_CURRENT_ROW\":\"0\",\"CUS_TYPE\":\"5\",\"CUS_TYPE_1\":\"eafc_archive_metadata\"}"), saved);
        // The pk is read from the saved line so the same rule can be reopened.
        Matcher pk = Pattern.compile("saved: eafc_custom_arcnumber (\\d+)").matcher(saved);
        assertTrue(pk.find(), saved);
        String reopened = Console.run("open eafc_custom_arcnumber " + pk.group(1) + "\nshow\n");
        // On reopening, the shown value is rebuilt as name(key): 编码 with key eafc_code gives
        // 编码(eafc_code).
        assertTrue(reopened.contains("eafc_attributetype=5, eafc_fixval_show=编码(eafc_code), eafc_fixval=eafc_code, eafc_fixval_set=eafc_code"), reopened);
        // The second card added, a serial, takes the second label.
        assertTrue(reopened.contains("eafc_labelapnum=编码二段 , eafc_attributetype=4"), reopened);
    }
}
