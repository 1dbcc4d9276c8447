package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

/** Stand-in for the host platform: a card entry */
public class CardEntry extends EntryGrid {
    /**
     * Only prints a line to the view here, and setChildEnable does the same; the platform instead
     * changes those child controls of that card row on the client.
     */
    public void setChildVisible(boolean visible, int row, String... keys) {
        view.print("visible: " + key + "[" + row + "]." + String.join(",", keys) + "=" + visible);
    }

    public void setChildEnable(boolean enable, int row, String... keys) {
        view.print("enable: " + key + "[" + row + "]." + String.join(",", keys) + "=" + enable);
    }
}
