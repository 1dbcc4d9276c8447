package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in for the host platform: a property of an entity type.
 */
public interface IDataEntityProperty {

    String getName();

    LocaleString getDisplayName();

    /** The database column of the property; empty when it is not stored. */
    String getAlias();

    /** The Java type of the values. */
    Class<?> getPropertyType();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
