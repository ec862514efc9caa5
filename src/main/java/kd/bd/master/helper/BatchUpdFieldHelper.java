/*
 * Drives a batch-update dialog. showBatchUpdForm passes the entity and the selected ids as custom
 * parameters, and the dialog then shows the field combo of that entity. The chosen field decides
 * which of the F7, combo or text value controls is visible and read. setUpdValProp records a
 * base-data field's entity in the page cache, and updValF7Filter reads it when the F7 opens.
 * batchUpdate loads the selected records with the id and the chosen field, sets the value, saves
 * them, refreshes the parent and closes the dialog.
 */
package kd.bd.master.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.master.util.FormShowParameterUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 批量修改字段：选择主数据的一个字段，把同一个值写到所选的数据上
 */
public class BatchUpdFieldHelper {

	public static final String FORM_BATCHUPDFIELD = "bd_batchupdfield";
	private static final String PARAM_ENTITY = "entity";
	private static final String PARAM_IDS = "ids";
	/**
	 * Page cache key written by setUpdValProp and read by updValF7Filter.
	 */
	private static final String PGCACHE_BASEENTITY = "baseEntity";
	private static final String VALUE_F7 = "updatevaluef7";
	private static final String VALUE_COMBO = "updatevaluecombo";
	private static final String VALUE_TEXT = "updatevaluetext";
	private static final String[] VALUE_KEYS = { VALUE_F7, VALUE_COMBO, VALUE_TEXT };
	/**
	 * The order matters: getFieldKey takes index 0 for customer, 1 for supplier and 2 for any
	 * other entity.
	 */
	private static final String[] FIELD_KEYS = { "customercombofield", "suppliercombofield", "materialcombofield" };

	/**
	 * Opens the batch-update dialog for the selected records of an entity.
	 */
	public static void showBatchUpdForm(IFormView view, IPageCache pageCache, String entity, ListSelectedRowCollection rows) {
		Map<String, Object> params = new HashMap<>();
		List<Object> ids = new ArrayList<>(rows.size());
		for (ListSelectedRow row : rows) {
			ids.add(row.getPrimaryKeyValue());
		}
		params.put(PARAM_ENTITY, entity);
		params.put(PARAM_IDS, ids);
		// createOrg is copied from the calling page's cache and may be absent there.
		params.put("createOrg", pageCache.get("createOrg"));
		view.showForm(FormShowParameterUtil.getDynamicForm(FORM_BATCHUPDFIELD, params, null, ShowType.Modal,
				ResManager.loadKDString("批量修改", "BatchUpdFieldHelper_0", "bd-master-formplugin", new Object[0])));
	}

	private static String getEntity(IFormView view) {
		return view.getFormShowParameter().getCustomParam(PARAM_ENTITY);
	}

	/**
	 * The field combo of the entity: customer, supplier or material.
	 */
	private static String getFieldKey(IFormView view) {
		String entity = getEntity(view);
		// customer is tested first. For example, bd_supplier gives suppliercombofield, and
		// bd_material, which contains neither word, gives materialcombofield.
		return entity.contains("customer") ? FIELD_KEYS[0] : entity.contains("supplier") ? FIELD_KEYS[1] : FIELD_KEYS[2];
	}

	private static IDataEntityProperty getField(IFormView view) {
		Object field = view.getModel().getValue(getFieldKey(view));
		// While no field is chosen this returns null; callers then hide all value controls or show
		// a tip.
		if (StringUtils.isBlank(field)) {
			return null;
		}
		MainEntityType type = EntityMetadataCache.getDataEntityType(getEntity(view));
		return type.getProperties().get(field.toString());
	}

	private static String getValueKey(IDataEntityProperty field) {
		// A base-data field goes to the F7, a combo field to the value combo, and any other
		// property type to the text box.
		return field instanceof BasedataProp ? VALUE_F7 : field instanceof ComboProp ? VALUE_COMBO : VALUE_TEXT;
	}

	/**
	 * Shows only the field combo of the entity, offering its header fields other than the number,
	 * the name and the organisations.
	 */
	public static void setUpdFieldVisibility(IFormView view) {
		String fieldKey = getFieldKey(view);
		for (String key : FIELD_KEYS) {
			view.setVisible(key.equals(fieldKey), key);
		}
		List<ComboItem> items = new ArrayList<>();
		MainEntityType type = EntityMetadataCache.getDataEntityType(getEntity(view));
		for (IDataEntityProperty property : type.getProperties()) {
			String name = property.getName();
			// Entry collections, number, name and any property ending in org, such as createorg or
			// useorg, are left out; each item uses the property's own name as its caption.
			if (!property.isCollection() && !"number".equals(name) && !"name".equals(name) && !name.endsWith("org")) {
				items.add(new ComboItem(new LocaleString(name), name));
			}
		}
		ComboEdit combo = view.getControl(fieldKey);
		combo.setComboItems(items);
	}

	/**
	 * Shows the value control that fits the chosen field: an F7 for base data, a combo for a combo,
	 * else a text.
	 */
	public static void setUpdValVisibility(IFormView view) {
		IDataEntityProperty field = getField(view);
		for (String key : VALUE_KEYS) {
			// With no field chosen, all three value controls are hidden.
			view.setVisible(field != null && key.equals(getValueKey(field)), key);
		}
	}

	/**
	 * Clears the values and keeps the chosen field's base-data entity for the value F7.
	 */
	public static void setUpdValProp(IFormView view, IDataModel model) {
		IDataEntityProperty field = getField(view);
		for (String key : VALUE_KEYS) {
			// Clearing all three stops a value entered for a previously chosen field from being
			// written.
			model.setValue(key, null);
		}
		if (field instanceof BasedataProp) {
			view.getPageCache().put(PGCACHE_BASEENTITY, ((BasedataProp) field).getBaseEntityId());
		} else {
			// Dropping the cache entry keeps the F7 from opening the entity of an earlier
			// base-data field.
			view.getPageCache().remove(PGCACHE_BASEENTITY);
		}
	}

	/**
	 * The value combo offers the items of the chosen combo field.
	 */
	public static void setUpdValOptions(IFormView view, IDataModel model) {
		IDataEntityProperty field = getField(view);
		ComboEdit combo = view.getControl(VALUE_COMBO);
		// For a field that is not a combo, the value combo is left with no items.
		combo.setComboItems(field instanceof ComboProp ? ((ComboProp) field).getComboItems() : new ArrayList<>());
	}

	/**
	 * The value F7 lists the enabled records of the chosen field's entity.
	 */
	public static void updValF7Filter(BeforeF7SelectEvent event, IFormView view) {
		ListShowParameter lsp = (ListShowParameter) event.getFormShowParameter();
		// The F7 lists the entity stored by setUpdValProp, so that method must run on a field
		// change before the F7 opens.
		lsp.setBillFormId(view.getPageCache().get(PGCACHE_BASEENTITY));
		lsp.getListFilterParameter().setFilter(new QFilter("enable", "=", "1"));
	}

	/**
	 * Writes the value to the selected records, saves them, refreshes the list and reports the
	 * count there.
	 */
	public static void batchUpdate(IFormView view, IDataModel model) {
		IDataEntityProperty field = getField(view);
		if (field == null) {
			view.showTipNotification(ResManager.loadKDString("请选择要修改的字段。", "BatchUpdFieldHelper_1", "bd-master-formplugin", new Object[0]));
			return;
		}
		// The value is read from the control that matches the field's type, which is the one
		// setUpdValVisibility shows.
		Object value = model.getValue(getValueKey(field));
		List<Object> ids = view.getFormShowParameter().getCustomParam(PARAM_IDS);
		DynamicObject[] datas = BusinessDataServiceHelper.load(getEntity(view), "id," + field.getName(),
				new QFilter[] { new QFilter("id", "in", ids) });
		for (DynamicObject data : datas) {
			data.set(field.getName(), value);
		}
		SaveServiceHelper.save(datas);
		IFormView parent = view.getParentView();
		parent.invokeOperation("refresh");
		// The count is datas.length, the records actually loaded; it is smaller than the number of
		// selected ids if some of those records no longer exist.
		parent.showSuccessNotification(ResManager.loadKDString("批量修改成功，共修改了%s条数据。", "BatchUpdFieldHelper_2", "bd-master-formplugin", datas.length));
		view.close();
	}
}
