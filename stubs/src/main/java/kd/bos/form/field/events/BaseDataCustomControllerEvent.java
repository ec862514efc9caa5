/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BaseDataCustomControllerEvent {
    private final Object source;
    private final BasedataControllerSourceEnum sourceEnum;
    private final ListShowParameter listShowParameter;
    private final List<QFilter> qfilters = new ArrayList<>();

    public BaseDataCustomControllerEvent(Object source, ListShowParameter listShowParameter) {
        this(source, null, listShowParameter);
    }

    public BaseDataCustomControllerEvent(Object source, BasedataControllerSourceEnum sourceEnum, ListShowParameter listShowParameter) {
        this.source = source;
        this.sourceEnum = sourceEnum;
        this.listShowParameter = listShowParameter;
    }

    public Object getSource() {
        return source;
    }

    public BasedataControllerSourceEnum getSourceEnum() {
        return sourceEnum;
    }

    public ListShowParameter getListShowParameter() {
        return listShowParameter;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }

    public void addQFilter(QFilter filter) {
        qfilters.add(filter);
    }
}
