package kd.bos.service.metadata;

/**
 * Stand-in for the host platform: reads form and entity metadata.
 */
public interface MetadataService {

    /** The operation of the entity (JSON with key, type, plugins, validators), or null. */
    String loadEntityOperationMeta(String entityNumber, String operationKey);
}
