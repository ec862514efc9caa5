/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.base.AbstractBasedataController;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BasedataControllerSourceEnum;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** The F7 field of a base-data reference. */
public class BasedataEdit extends FieldEdit {
    private QFilter qFilter;
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    private BasedataProp property() {
        MainEntityType type = (MainEntityType) getView().getModel().getDataEntity().getDataEntityType();
        return (BasedataProp) type.findProperty(getKey());
    }

    /** The lookup's parameter: the referenced entity, the use organisation from the field's org field, the calling form. */
    private ListShowParameter lookupParameter() {
        BasedataProp property = property();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(property.getBaseEntityId());
        parameter.setLookUp(true);
        parameter.setCustomParam("originFormId", getView().getFormShowParameter().getFormId());
        if (property.getOrgProperty() != null) {
            Object org = getView().getModel().getValue(property.getOrgProperty());
            parameter.setUseOrgId(org == null ? 0L : Long.valueOf(QFilter.norm(org)));
        }
        if (qFilter != null) {
            parameter.getListFilterParameter().setFilter(qFilter);
        }
        String entry = getView().getModel().getDataEntityType().getEntryOf(getKey());
        int row = entry == null ? -1 : getView().getModel().getEntryCurrentRowIndex(entry);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, property, parameter, row);
        for (BeforeF7SelectListener listener : f7Listeners) {
            listener.beforeF7Select(event);
        }
        return event.isCancel() ? null : parameter;
    }

    /** The user types in the field: the records of the referenced entity that the lookup offers (stand-in trigger). */
    public List<DynamicObject> fuzzySearch(String text) {
        ListShowParameter parameter = lookupParameter();
        if (parameter == null) {
            return new ArrayList<>();
        }
        BaseDataCustomControllerEvent event = new BaseDataCustomControllerEvent(this, BasedataControllerSourceEnum.FUZZY, parameter);
        List<QFilter> filters = new ArrayList<>(parameter.getListFilterParameter().getQFilters());
        filters.addAll(AbstractBasedataController.runControllers(parameter.getBillFormId(), event));
        if (!text.isEmpty()) {
            filters.add(new QFilter("number", "like", "%" + text + "%").or(new QFilter("name", "like", "%" + text + "%")));
        }
        return DataStore.find(parameter.getBillFormId(), filters.toArray(new QFilter[0]), "number");
    }

    /** The user clicks the F7 button: the lookup list opens as a child of this form (stand-in trigger). */
    public void click() {
        ListShowParameter parameter = lookupParameter();
        if (parameter != null) {
            parameter.setLookupEdit(this);
            getView().showForm(parameter);
        }
    }

    /** The record picked in the lookup list becomes the field's value (stand-in only). */
    public void picked(DynamicObject value) {
        getView().getModel().setValue(getKey(), value);
    }
}
