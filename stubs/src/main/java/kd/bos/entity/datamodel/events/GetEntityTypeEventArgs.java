package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import kd.bos.entity.MainEntityType;

/** Stand-in for the host platform: the entity type of a form or list is asked for */
public class GetEntityTypeEventArgs extends EventObject {
    private MainEntityType newEntityType;

    public GetEntityTypeEventArgs(Object source) {
        super(source);
    }

    public MainEntityType getNewEntityType() {
        return newEntityType;
    }

    public void setNewEntityType(MainEntityType newEntityType) {
        this.newEntityType = newEntityType;
    }
}
