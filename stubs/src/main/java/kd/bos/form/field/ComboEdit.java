package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Stand-in for the host platform: a combo field (its items) */
public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> items) {
        this.comboItems = items == null ? new ArrayList<>() : items;
        view.print("combo: " + key + "=" + comboItems.stream().filter(ComboItem::isItemVisible)
                .map(ComboItem::getValue).collect(Collectors.joining(",")));
    }

    public void updateComboItems(List<ComboItemUpdateDto> items) {
        view.print("combo: " + key + " disabled=" + items.stream().filter(ComboItemUpdateDto::isDisable)
                .map(ComboItemUpdateDto::getValue).collect(Collectors.joining(",")));
    }
}
