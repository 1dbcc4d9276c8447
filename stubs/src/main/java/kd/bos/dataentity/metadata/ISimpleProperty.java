package kd.bos.dataentity.metadata;

/**
 * Stand-in for the host platform: a property holding a plain value.
 */
public interface ISimpleProperty extends IDataEntityProperty {
}
