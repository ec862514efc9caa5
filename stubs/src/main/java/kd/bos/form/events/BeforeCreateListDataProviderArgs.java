/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.form.events;

import kd.bos.entity.list.IListDataProvider;

public class BeforeCreateListDataProviderArgs {
    private IListDataProvider listDataProvider;

    public IListDataProvider getListDataProvider() {
        return listDataProvider;
    }

    public void setListDataProvider(IListDataProvider listDataProvider) {
        this.listDataProvider = listDataProvider;
    }
}
