/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

/** The rows a list export read, which plug-ins may complete or replace. */
public class AfterQueryOfExportEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private DynamicObject[] queryValues;

    public AfterQueryOfExportEvent(Object source, DynamicObject[] queryValues) {
        super(source);
        this.queryValues = queryValues;
    }

    public DynamicObject[] getQueryValues() {
        return queryValues;
    }

    public void setQueryValues(DynamicObject[] queryValues) {
        this.queryValues = queryValues;
    }
}
