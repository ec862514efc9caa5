/*
 * Backs a dialog for choosing a creation organization, a control type and a control strategy, then
 * sends the choices back to the opening form. After new data is created, the organization picker
 * is limited using the "orgId" and "createOrgIds" custom parameters. Changing "ctrltype" rebuilds
 * the options in the strategy dropdown. Pressing OK validates the form, returns a map to the
 * parent view and closes the dialog.
 */
package kd.bd.master;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;

@Deprecated
public class BdCtrlStrtgyCreateOrgEditPlugin extends AbstractFormPlugin {
	@Override
    public void initialize() {
    	super.initialize();
    	// Registers the OK button so that click() receives its events.
    	addClickListeners("btnok");
    }
    
    /**
     * 控制类型改变时，按控制类型刷新控制策略的下拉项。
     * @see PropertyChangedArgs
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if(e.getProperty().getName().equals("ctrltype")) {
        	// Only the first change-set entry is read. A null value returns early and leaves the
        	// strategy options unchanged.
        	String newValue = (String)e.getChangeSet()[0].getNewValue();
        	if(newValue==null)
        		return;
        	ComboEdit ctrlstrategy = (ComboEdit)this.getControl("ctrlstrategy");
        	List<ComboItem> comboItems= new ArrayList<ComboItem>();
        	if(newValue.equals("D")) {
        		comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("按管控单元逐级分配", "BdCtrlStrtgyCreateOrgEditPlugin_0", "bd-master-formplugin", new Object[0])), "1"));
        		comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("按管控单元自由分配", "BdCtrlStrtgyCreateOrgEditPlugin_1", "bd-master-formplugin", new Object[0])), "2"));
        		comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("按组织逐级分配", "BdCtrlStrtgyCreateOrgEditPlugin_2", "bd-master-formplugin", new Object[0])), "3"));
        		comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("按组织自由分配", "BdCtrlStrtgyCreateOrgEditPlugin_3", "bd-master-formplugin", new Object[0])), "4"));
        	} else if(newValue.equals("S")) {
        		comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("全局共享", "BdCtrlStrtgyCreateOrgEditPlugin_4", "bd-master-formplugin", new Object[0])), "5"));
        		comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("管控单位共享", "BdCtrlStrtgyCreateOrgEditPlugin_5", "bd-master-formplugin", new Object[0])), "6"));
        	} else if(newValue.equals("I")) {
        	}
        	ctrlstrategy.setComboItems(comboItems);
        }
    }  
    @Override
    public void afterCreateNewData(EventObject e) {
    	super.afterCreateNewData(e);
    	// The filter is applied once, after the model holds new data, because it depends only on
    	// the parameters passed in when the form was opened.
    	initCreateOrgFilter();
    }
    /**
     * 创建组织范围：选定的上级组织为管控单元时，仅允许选择该组织及其下级组织；
     * 否则不允许选择任何组织。
     */
    private void initCreateOrgFilter() {
    	// 选中的上级组织
    	String orgId = (String)this.getView().getFormShowParameter().getCustomParam("orgId");
    	// 已有的创建组织
    	String createOrgIds = (String)this.getView().getFormShowParameter().getCustomParam("createOrgIds");
    	List<String> createOrgList = Arrays.asList(createOrgIds.split(","));
    	BasedataEdit orgEdit = (BasedataEdit) this.getControl("createorg");
    	// 排除已有的创建组织，以及其所有下级
    	DynamicObject selectedOrg =  QueryServiceHelper.queryOne("bos_org", "id, fiscontrolunit", new QFilter[] {new QFilter("id", "=", orgId)});
    	if(selectedOrg.getBoolean("fiscontrolunit")) {
    		ORM orm = ORM.create();
			List<Long> directSubOrgIds = new ArrayList<Long>();
			// Selects view rows of tree type "01" whose organization is not a control unit and
			// whose parent is the selected organization.
			QFilter treeTypeFilter = new QFilter("ftreetype", "=", "01"); 
			QFilter controlUnitFilter = new QFilter("entryentity.forgid.fiscontrolunit", "=", "0"); 
			QFilter parentFilter = new QFilter("entryentity.fparentid.id", "=", orgId);
			// 找出选定组织下所有非管控单元的直接下级组织
			try (DataSet ds = orm.queryDataSet(OrgServiceHelper.class.getName(),
					"bos_orgviewdata", "entryentity.forgid.id",
					new QFilter[] { treeTypeFilter, controlUnitFilter, parentFilter })) {
				Iterator<Row> iter = ds.iterator();
	    		while (iter.hasNext()) {
	    			Row row = iter.next();
	    			// Direct children that are already creation organizations are dropped here, so
	    			// their subtrees are never expanded. Rows with a null id are skipped.
	    			if(row.getLong("entryentity.forgid.id") != null && !createOrgList.contains(row.getString("entryentity.forgid.id"))) {
	    				directSubOrgIds.add(row.getLong("entryentity.forgid.id"));
	    			}
	    		}
			}
			// 找出上述组织下所有的组织
			List<Long> allSubOrgIds = new ArrayList<>();
			// Example: the selected org is 100, its direct non-control-unit children are 101 and
			// 102, and createOrgIds is "102". Only 101 is expanded, so the filter allows 101's
			// subordinates plus 100.
			for(long directOrgId: directSubOrgIds) {
				List<Long> subOrgIds = OrgServiceHelper.getAllSubordinateOrgs(directOrgId, true);
				allSubOrgIds.addAll(subOrgIds);
			}
			// The selected organization is always selectable, even when it has no qualifying
			// children.
			allSubOrgIds.add(selectedOrg.getLong("id"));
			
	    	QFilter qFilter = new QFilter("id", "in", allSubOrgIds);
	    	orgEdit.setQFilter(qFilter);
    	} else {
    		// An empty "in" list matches no row, so nothing can be picked.
    		QFilter qFilter = new QFilter("id", "in", new ArrayList<>());
	    	orgEdit.setQFilter(qFilter);
    	}
    }
    
    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        // checkData runs only for the OK button, because && stops when the key does not match.
        if ("btnok".equalsIgnoreCase(btn.getKey()) && checkData()) {
            returnRowDataToParent();
        }
    }
    
    private void returnRowDataToParent() {
        Map<String, Object> map = new HashMap<>();
        DynamicObject createorg = (DynamicObject) getModel().getValue("createorg");
        // checkData has already ensured createorg is non-null, so getPkValue is called on a loaded
        // object. Only its primary key is returned.
        map.put("createorg", createorg.getPkValue());
        map.put("ctrltype", getModel().getValue("ctrltype"));
        map.put("ctrlstrategy", getModel().getValue("ctrlstrategy"));
        // The data is returned before the view closes, so the parent receives the map.
        this.getView().returnDataToParent(map);
        this.getView().close();
    }
    
    private boolean checkData() {
    	// Fields are checked in order and stop at the first missing one, so only one tip is shown
    	// at a time.
    	if (this.getModel().getValue("createorg") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("创建组织不能为空", "BdCtrlStrtgyCreateOrgEditPlugin_6", "bd-master-formplugin", new Object[0]));
            return false;
        }
        if (this.getModel().getValue("ctrlstrategy") == null) {
        	this.getView().showTipNotification(ResManager.loadKDString("控制策略不能为空", "BdCtrlStrtgyCreateOrgEditPlugin_7", "bd-master-formplugin", new Object[0]));
            return false;
        }
        return true;
    }
}
