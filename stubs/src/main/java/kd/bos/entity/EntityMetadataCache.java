package kd.bos.entity;

import kd.bos.stub.Types;

/**
 * Stand-in for the host platform: entity types by entity (form) id, built from
 * {@code metadata/<id>.yaml}.
 */
public class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return Types.get(entityName);
    }
}
