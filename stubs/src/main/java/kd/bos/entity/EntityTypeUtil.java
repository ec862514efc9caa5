/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;

/**
 * The filter columns of an entity: each field (fieldName, entityId = the entity holding it), and
 * for a reference the fields of the referenced entity ("field.sub", entityId = that entity),
 * those of its own references ("field.ref.sub") down to number and name.
 */
public class EntityTypeUtil {
    public static List<Map<String, Object>> createFilterColumns(GetFilterFieldsParameter parameter) {
        MainEntityType type = parameter.getMainEntityType();
        List<Map<String, Object>> columns = new ArrayList<>();
        Iterable<IDataEntityProperty> fields = parameter.isOnlyMainEntityField() ? type.getProperties() : type.getAllFields().values();
        for (IDataEntityProperty field : fields) {
            if (field.isCollection()) {
                continue;
            }
            columns.add(column(field.getName(), type.getName()));
            if (field instanceof BasedataProp) {
                MainEntityType base = EntityMetadataCache.getDataEntityType(((BasedataProp) field).getBaseEntityId());
                for (IDataEntityProperty sub : base.getAllFields().values()) {
                    columns.add(column(field.getName() + "." + sub.getName(), base.getName()));
                    if (sub instanceof BasedataProp) {
                        String subEntity = ((BasedataProp) sub).getBaseEntityId();
                        columns.add(column(field.getName() + "." + sub.getName() + ".number", subEntity));
                        columns.add(column(field.getName() + "." + sub.getName() + ".name", subEntity));
                    }
                }
            }
        }
        return columns;
    }

    private static Map<String, Object> column(String fieldName, String entityId) {
        Map<String, Object> column = new HashMap<>();
        column.put("fieldName", fieldName);
        column.put("entityId", entityId);
        return column;
    }
}
