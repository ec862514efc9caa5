/*
 * Restricts an F7 lookup list of customers, suppliers or materials to records classified under the
 * applicable classification standards and created by the allowed organizations.
 * buildBaseDataCoreFilter runs only for lookups. It maps the list form to its entity and asks
 * genRefreshFilter for a SQL right join onto the entity's group detail table. It then runs that
 * join together with the list's existing filters and hands the matching ids back to the event as
 * an id-in filter. genRefreshFilter takes its standards and organizations from GroupStandardUtils
 * and honours the isShowAllNoOrg custom parameter.
 */
package kd.bd.master;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bd.master.util.GroupStandardUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasedataController;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BasedataGroupStandardFilterController extends AbstractBasedataController {

    private static final long serialVersionUID = -4787764868522094426L;
    /**
     * Passed as the node id when buildBaseDataCoreFilter calls genRefreshFilter.
     */
    public static final String ROOTNODEID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    public static final String ENTITY_CUSTOMER = "bd_customer";
    public static final String ENTITY_SUPPLIER = "bd_supplier";
    public static final String ENTITY_MATERIAL = "bd_material";
    public static final String ENTITY_GROUPDETAIL = "groupdetail";
    public static final String ENTITY_GROUPSTANDARD = "groupstandard";
    public static final String ENTITY_GROUP = "group";
    public static final String PROP_ID = "id";
    public static final String PROP_STANDARD = "standard";
    public static final String PROP_PARENT = "parent";
    public static final String PROP_GROUP = "group";
    public static final String PROP_SUPPLIER = "supplier";
    public static final String PROP_CUSTOMER = "customer";
    public static final String PROP_MATERIAL = "material";
    public static final String PROP_LONGNUMBER = "longnumber";
    public static final String PROP_PURPOSE = "purpose";
    public static final String CP_GROUPSTANDARD = "groupStandard";
    public static final String ISSHOWALLNOORG = "isShowAllNoOrg";
    public static final String ISSHOWALLNOORG_TRUE = "true";
    public static final String BASEDATA_FUZZY = "FUZZY";

    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
        ListShowParameter listShowParameter = event.getListShowParameter();

        //判断是否F7弹窗
        if (!listShowParameter.isLookUp()) {
            return;
        }

        //基础资料实体编码
        String entityNumber = listShowParameter.getBillFormId();
        if (StringUtils.isBlank(entityNumber)) {
            return;
        }

        //主数据实体编码（易混淆）
        String masterDataEntity = FormMetadataCache.getFormConfig(entityNumber).getEntityTypeId();
        // The entity type id, not the list form id, is what both the join filter and the id query
        // are built on.
        QFilter filter = genRefreshFilter(ROOTNODEID, masterDataEntity, listShowParameter);
        if(filter==null)
            return;
        List<QFilter> qfilters = new ArrayList<>();
        // The list's own filters are kept, so the id query honours them as well as the
        // classification join.
        List<QFilter> listFilters = listShowParameter.getListFilterParameter().getQFilters();
        qfilters.addAll(listFilters);
        qfilters.add(filter);

        ORM orm = ORM.create();
        Set<Long> ids = new HashSet<>();

        // The join is evaluated once here and only the resulting ids reach the event, so the list
        // needs just an id-in condition.
        try (DataSet ds = orm.queryDataSet(this.getClass().getName(), masterDataEntity, "id", qfilters.toArray(new QFilter[0]), null)) {
            for (Iterator iter = ds.iterator(); iter.hasNext(); ) {
                Row row = (Row) iter.next();
                if (row.getLong("id") != null) {
                    ids.add(row.getLong("id"));
                }
            }
        }
        QFilter qf=new QFilter(PROP_ID,"in",ids);
        event.addQFilter(qf);
    }

    /**
     * 根据分类标准生成基础资料过滤条件
     * @param nodeId 节点标识
     * @param entityNumber 节点对应的实体编码
     * @param param 视图参数
     * @return 过滤条件
     */
    private QFilter genRefreshFilter(String nodeId, String entityNumber, ListShowParameter param) {
        // Entity numbers containing customer, supplier or material are mapped to that entity and
        // to the column prefix of its group detail link; other numbers keep their name and an
        // empty prefix.
        String entity=entityNumber;
        String selectfield="";
        if(entity.contains("customer")){
            entity = "bd_customer";
            selectfield = "customer";
        }
        else if(entity.contains("supplier")){
            entity = "bd_supplier";
            selectfield = "supplier";
        }
        else if(entity.contains("material")){
            entity = "bd_material";
            selectfield = "material";
        }
        QFilter qFilter = null;
        // When the view parameter carries a default standard, it takes precedence over the
        // computed standard list in the join condition below.
        String defGroupStandard = GroupStandardUtils.getDefGroupStandard(param, entity);
        Set<Long> useOrgs = GroupStandardUtils.getCreateOrgs(param, entity, defGroupStandard, null);
        String alias = BusinessDataServiceHelper.newDynamicObject(entity).getDataEntityType().getAlias();
        Set<Long> groupOrgs = new HashSet<>();
        Set<Long> groupStandards = new HashSet<>();
        // Without creation organizations, neither organizations nor standards are looked up, so
        // the fallback below applies and no organization condition is added.
        if (!useOrgs.isEmpty()) {
            groupOrgs = GroupStandardUtils.getGroupOrgId(entity, useOrgs);
            //客户、供应商、物料创建组织可选范围内校验分类标准范围
            groupStandards = GroupStandardUtils.getGroupStandard(entity, useOrgs, true);
        }
        // A null or empty result falls back to the entity's default standard, so the IN list
        // always gets at least one placeholder.
        if (groupStandards == null || groupStandards.size() == 0) {
            groupStandards = new HashSet<>(1);
            String defStandard = GroupStandardUtils.getDefGroupStandard(entity);
            groupStandards.add(Long.valueOf(defStandard));
        }
        List<Long> paramList = new ArrayList<>();
        // For bd_material the join reads "<alias>groupdetail ur on ur.fmaterialid =
        // bd_material.fid", where alias is the entity's table alias.
        StringBuilder useTable = new StringBuilder();
        //分类明细表名为：实体表别名 + groupdetail
        useTable.append(" RIGHT JOIN ").append(alias).append(ENTITY_GROUPDETAIL)
                .append(" ur on ur.f").append(selectfield).append("id").append(" = ")
                .append(entity).append(".fid ");
        if (StringUtils.isNotBlank(defGroupStandard)) {
            useTable.append(" and ur.fstandardId = ? ");
            paramList.add(Long.valueOf(defGroupStandard));
        }else {
            useTable.append(" and ur.fstandardId in ( ");
            // One placeholder is written per standard and the ids are bound in paramList in the
            // same set order; standards {11, 12} give "in ( ?,? )" with parameters [11, 12].
            for (int i = 0; i < groupStandards.size(); i++) {
                if (i == 0) {
                    useTable.append('?');
                } else {
                    useTable.append(",?");
                }
            }
            useTable.append(" ) ");
            paramList.addAll(groupStandards);
        }
        String isShowAllNoOrg = (String) param.getCustomParam(ISSHOWALLNOORG);
        // Only the exact string "true" lifts the organization restriction; a missing parameter
        // keeps it.
        if(!ISSHOWALLNOORG_TRUE.equals(isShowAllNoOrg)){
            StringBuilder useOrgStr = new StringBuilder();
            if (groupOrgs != null && groupOrgs.size() >= 1) {
                // The organization ids are written into the SQL text as a comma list rather than
                // bound as parameters, e.g. 100 and 200 become "in ( 100,200)".
                for (Long useOrg : groupOrgs) {
                    if (StringUtils.isBlank(useOrgStr)) {
                        useOrgStr.append(useOrg);
                    } else {
                        useOrgStr.append(',').append(useOrg);
                    }
                }
                if(StringUtils.isNotBlank(useOrgStr)) {
                    useTable.append(" and  ur.fcreateorgId in ( ").append(useOrgStr).append(')');
                }
            }
        }
        // joinSQL pairs the SQL fragment with paramList, so placeholder order and parameter order
        // must stay in step.
        qFilter = QFilter.joinSQL(entity, useTable.toString(), paramList.toArray(new Object[0]));
        return qFilter;
    }
}
