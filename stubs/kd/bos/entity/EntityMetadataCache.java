/*
 * Stand-in for the host platform's EntityMetadataCache (kd.bos), not its code.
 */
package kd.bos.entity;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(entityName);
    }
}
