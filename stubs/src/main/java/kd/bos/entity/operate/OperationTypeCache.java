/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.entity.operate;

import java.util.Arrays;
import java.util.List;

/** The operation types that write the record (stand-in: those FormView runs on the store). */
public class OperationTypeCache {
    private static final List<String> ENTITY_OPERATIONS = Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit", "delete");

    public static boolean isEntityOperation(String type) {
        return ENTITY_OPERATIONS.contains(type);
    }
}
