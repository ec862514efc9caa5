/*
 * Narrows a fuzzy-search base-data lookup to records whose creating organization and
 * classification standard fall within the organization structure around the lookup's use
 * organization. getGroupFilter drives the flow. getGroupOrgId expands the use organization into
 * every organization named along its long numbers in the entity's control view.
 * getGroupStandardByOrgs turns that set into the standards created by enabled organizations on the
 * longest of those paths. Both helpers read bos_org_structure and bos_org through their own ORM
 * queries and share no state, so their results depend only on the entity type and organization ids
 * passed in.
 */
package kd.bd.master;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasedataController;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BasedataControllerSourceEnum;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class BaseGroupFilterController extends AbstractBasedataController {

    private static final long serialVersionUID = 1L;
    private static final Log logger = LogFactory.getLog(BaseGroupFilterController.class);
    /**
     * Adds one combined filter to the event: createorg must be in the expanded organizations and
     * standard in the enabled standards. This happens only for fuzzy-search requests that carry a
     * non-zero use organization; any other request leaves the event's filters untouched.
     */
    protected void getGroupFilter(BaseDataCustomControllerEvent event, String entityType) {
        if (BasedataControllerSourceEnum.FUZZY.equals(event.getSourceEnum())) {
            Long useorgid = event.getListShowParameter().getUseOrgId();
            // Null and 0 both mean no use organization was chosen, so no filter is built.
            if (useorgid != null && !useorgid.equals(0L)) {
                QFilter qFilter = null;

                Set<Long> useOrgIds = getGroupOrgId(entityType, useorgid);
                //客户、供应商、物料创建组织可选范围内校验分类标准范围
                qFilter = new QFilter("createorg", "in", useOrgIds);
                // The standards are looked up from the expanded organization set rather than from
                // useorgid alone, and TRUE keeps only enabled standards.
                Set<Long> standardIds = getGroupStandardByOrgs(entityType, useOrgIds, Boolean.TRUE);
                QFilter f1 = new QFilter("standard", "in", standardIds);
                qFilter.and(f1);

                event.getQfilters().add(qFilter);
                logger.info(event.getQfilters().toString());
            }
        }
    }
    /**
     * 根据使用组织获取所有业务单元
     * */
    public static Set<Long> getGroupOrgId(String entity, Long useOrg){
        // The control view selects which organization structure tree the long numbers are read
        // from.
        DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entity);
        Set<String> longnumberSet = new HashSet<>();
        ORM ormOv = ORM.create();

        // Each structure row of the use organization in that view yields a long number; rows with
        // a null long number are dropped.
        try (DataSet ds = ormOv.queryDataSet(MaterialGroupFilterController.class.getName(), "bos_org_structure", "longnumber", new QFilter[]{new QFilter("org", "in", useOrg), new QFilter("view.id", "=", ctrlview.getLong("id"))})) {
            Iterator iter = ds.iterator();

            while(iter.hasNext()) {
                Row row = (Row)iter.next();
                if (row.getString("longnumber") != null) {
                    longnumberSet.add(row.getString("longnumber"));
                }
            }
        }
        Set<String> numberSets = new HashSet<>();
        Iterator iterator = longnumberSet.iterator();
        while(iterator.hasNext()){
            String longnumber = (String) iterator.next();
            // Long numbers join organization numbers with "!", so "A!B!C" contributes A, B and C;
            // the set removes numbers shared by several paths.
            String[] numbers = longnumber.split("!");
            numberSets.addAll(new HashSet<>(Arrays.asList(numbers)));
        }

        Set<Long> ids = new HashSet<>();

        // The collected numbers are translated back to organization ids.
        try (DataSet ds = ormOv.queryDataSet(MaterialGroupFilterController.class.getName(), "bos_org", "id", new QFilter[]{new QFilter("number", "in", numberSets)})) {
            Iterator iter = ds.iterator();

            while(iter.hasNext()) {
                Row row = (Row)iter.next();
                if (row.getLong("id") != null) {
                    ids.add(row.getLong("id"));
                }
            }
        }
        return ids;
    }


    /**
     * Returns the ids of classification standards created by the enabled organizations on the
     * longest structure path of the given organizations. Any exception is logged and the ids
     * gathered up to that point are returned.
     */
    public Set<Long> getGroupStandardByOrgs(String entityNumber, Set<Long> useOrgIds, boolean isAddEnable) {
        Set<Long> standardSetIds = new HashSet<>();

        try {
            DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityNumber);
            // Without a control view there is nothing to match, so an empty set is returned.
            if (ctrlview == null) {
                return standardSetIds;
            }
            ORM ormOv = ORM.create();
            //根据使用组织、组织控制视角查询组织上展示的业务组织
            QFilter f1 = new QFilter("view.id", "=", ctrlview.getPkValue());
            QFilter f2 = new QFilter("org", "in", useOrgIds);
            Set<String> orglongnumberSets = new HashSet<>();
            try (DataSet ds = ormOv.queryDataSet(MaterialGroupFilterController.class.getName(), "bos_org_structure", "longnumber", new QFilter[]{f1, f2})) {
                Iterator iter = ds.iterator();

                while(iter.hasNext()) {
                    Row row = (Row)iter.next();
                    if (row.getString("longnumber") != null) {
                        orglongnumberSets.add(row.getString("longnumber"));
                    }
                }
            }
            List<String> orglongnumberList = new ArrayList<>(orglongnumberSets);
            // Sorting by length puts the deepest path last, so of "A!B" and "A!B!C" the second is
            // picked; no rows means no standards.
            Collections.sort(orglongnumberList, Comparator.comparingInt(String::length));
            String orgLongNumber = "";
            if (orglongnumberList.size() > 0) {
                orgLongNumber = orglongnumberList.get(orglongnumberList.size() - 1);
            } else {
                return standardSetIds;
            }
            String[] orgnumbers = orgLongNumber.split("!");
            Set<String> orgnumberSets = new HashSet<>();
            orgnumberSets.addAll(new HashSet<>(Arrays.asList(orgnumbers)));

            //根据长编码查询启用的业务组织
            QFilter f = new QFilter("number", "in", orgnumberSets);
            // f2 is reused: here it keeps only enabled organizations, and below it can also filter
            // the standards by their enable flag.
            f2 = new QFilter("enable", "=", "1");
            QFilter[] qFilters = new QFilter[]{f, f2};
            Set<Long> orgIdSets = new HashSet<>();
            try (DataSet ds = ormOv.queryDataSet(MaterialGroupFilterController.class.getName(), "bos_org", "id", qFilters)) {
                Iterator iter = ds.iterator();

                while(iter.hasNext()) {
                    Row row = (Row)iter.next();
                    if (row.getLong("id") != null) {
                        orgIdSets.add(row.getLong("id"));
                    }
                }
            }

            //根据业务组织查询下面的分类标准
            f = new QFilter("createorg", "in", orgIdSets);
            // isAddEnable decides whether the enable condition is applied to the standards;
            // getGroupFilter passes true.
            if (isAddEnable) {
                qFilters = new QFilter[]{f, f2};
            } else {
                qFilters = new QFilter[]{f};
            }
            logger.info("分类标准的查询条件：" + Arrays.toString(qFilters));
            // The standard table name is the entity number followed by "groupstandard", e.g.
            // bd_material gives bd_materialgroupstandard.
            try (DataSet ds = ormOv.queryDataSet(MaterialGroupFilterController.class.getName(), entityNumber + "groupstandard", "id", qFilters)) {
                Iterator iter = ds.iterator();

                while(iter.hasNext()) {
                    Row row = (Row)iter.next();
                    if (row.get("id") != null) {
                        // The id is read as a generic value and converted to Long through its
                        // string form.
                        standardSetIds.add(Long.parseLong(row.get("id").toString()));
                    }
                }

            }
        } catch (Exception ex) {
            logger.error(ex);
        }
        return standardSetIds;
    }

}
