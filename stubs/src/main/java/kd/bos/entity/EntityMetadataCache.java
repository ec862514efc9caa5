/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.entity;

import kd.bos.metadata.form.FormMetadata;

/** Answers entity types from the form files. */
public class EntityMetadataCache {
    @SuppressWarnings("unchecked")
    public static <T extends MainEntityType> T getDataEntityType(String entityNumber) {
        return (T) FormMetadata.entityType(entityNumber);
    }
}
