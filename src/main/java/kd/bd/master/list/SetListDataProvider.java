/*
 * Data provider that post-processes each page the base provider loads. Customer and supplier rows
 * have their own group standard code fields, so each row's value is moved into the shared
 * "matgroupstandardcode" field. This lets one column show the code whatever the master type.
 */
package kd.bd.master.list;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.mvc.list.ListDataProvider;

public class SetListDataProvider extends ListDataProvider implements IListDataProvider{

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        // 1.按照自定义分页方式查询数据
        DynamicObjectCollection dynamicObjects= super.getData(start,limit);
        // 2.执行自定义数据处理
        //客商数据里的数据如果是客户，就把客户的物料组标准编码的值，赋给物料组标准编码
        //数据如果是供应商，就把供应商的物料组标准编码的值，赋给物料组标准编码
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Rows whose mastertype is neither customer nor supplier are returned unchanged.
            String mastertype = dynamicObject.getString("mastertype");
            if ("bd_customer".equals(mastertype)) {
                DynamicObject cusgroupstandardcode = dynamicObject.getDynamicObject("cusgroupstandardcode");
                // The source field is cleared and its value moved across. A customer row with a
                // code in cusgroupstandardcode ends with that code in matgroupstandardcode and
                // null in cusgroupstandardcode.
                dynamicObject.set("cusgroupstandardcode",null);
                dynamicObject.set("matgroupstandardcode",cusgroupstandardcode);
            }else if ("bd_supplier".equals(mastertype)) {
                // Same move as the customer branch, reading from the supplier field.
                DynamicObject supgroupstandardcode = dynamicObject.getDynamicObject("supgroupstandardcode");
                dynamicObject.set("supgroupstandardcode",null);
                dynamicObject.set("matgroupstandardcode",supgroupstandardcode);
            }
        }
        return dynamicObjects;
    }

}
