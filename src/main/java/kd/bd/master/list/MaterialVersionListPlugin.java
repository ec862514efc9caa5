/*
 * List plugin that makes sure the material list is filtered by material. If the incoming filters
 * already include a "material" condition it leaves them alone; otherwise it takes the "material"
 * custom parameter from the list's show parameter.
 */
package kd.bd.master.list;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class MaterialVersionListPlugin extends AbstractListPlugin {
    public static final String ENTITY_MATERIAL = "bd_material";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        boolean isMaterialExistFilter = false;
        //获取原生带的条件
        List<QFilter> qFilters = e.getQFilters();
        Iterator<QFilter> iterator = qFilters.iterator();
        while (iterator.hasNext()) {
            QFilter filter = iterator.next();
            if (filter.getProperty().equals("material")) {
                isMaterialExistFilter = true;
            }
        }
        //如果物料过滤已经存在，则跳出设置
        if (isMaterialExistFilter) {
            return;
        }
        //如果没有，从前台页面参数获取
        ListShowParameter param = (ListShowParameter) getView().getFormShowParameter();
        // The custom parameter is cast straight to Long, so the caller must pass a Long or
        // nothing.
        Long masterid = (Long) param.getCustomParam("material");
        List<Long> masterids = new ArrayList<>();
        if (!StringUtils.isBlank(masterid)) {
            masterids.add(masterid);
        }
        // When no id was passed, the filter is still added, with an empty list.
        e.getQFilters().add(new QFilter("material", "in", masterids));
    }
}
