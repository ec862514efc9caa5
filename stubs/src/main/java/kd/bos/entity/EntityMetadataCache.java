/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.FormMetadata;

/** Answers entity types from the form files. */
public class EntityMetadataCache {
    private static final String[][] OPERATIONS = {{"save", "保存"}, {"submit", "提交"}, {"unsubmit", "撤销"}, {"audit", "审核"},
        {"unaudit", "反审核"}, {"delete", "删除"}, {"copy", "复制"}, {"newentry", "新增分录"}, {"close", "关闭"}};

    /** The operations of a form: on the stand-in every form has those FormView runs (key, type, name). */
    public static List<Map<String, Object>> getDataEntityOperate(String formId) {
        List<Map<String, Object>> operations = new ArrayList<>();
        for (String[] operation : OPERATIONS) {
            Map<String, Object> op = new HashMap<>();
            op.put("key", operation[0]);
            op.put("type", operation[0]);
            op.put("name", Collections.singletonMap("zh_CN", operation[1]));
            operations.add(op);
        }
        return operations;
    }

    @SuppressWarnings("unchecked")
    public static <T extends MainEntityType> T getDataEntityType(String entityNumber) {
        return (T) FormMetadata.entityType(entityNumber);
    }
}
