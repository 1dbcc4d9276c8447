package kd.bos.form.control.events;

/** Stand-in for the host platform: toolbar item listener */
public interface ItemClickListener {
    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    default void itemClick(ItemClickEvent evt) {
    }
}
