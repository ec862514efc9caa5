package kd.bd.master;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;

/**
 * Only supplies the entity key. The filtering itself is the inherited getGroupFilter.
 */
public class MaterialGroupFilterController extends BaseGroupFilterController {
	private static final long serialVersionUID = 1L;

	/**
	 * Delegates group filtering with the material entity type.
	 */
	public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
		getGroupFilter(event, "bd_material");
	}
}
