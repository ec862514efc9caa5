/*
 * Installs a SetListDataProvider as the list's data provider before the list creates one, so that
 * provider supplies this list's rows.
 */
package kd.bd.master.list;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;

public class DefaultGroupStandardSettingListPlugin extends AbstractListPlugin {

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		args.setListDataProvider(new SetListDataProvider());
	}

}
