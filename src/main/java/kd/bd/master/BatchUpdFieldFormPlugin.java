/*
 * Drives a batch field-update form whose field selectors are named for customer, supplier and
 * material, delegating all work to BatchUpdFieldHelper. On a new form it first sets which field
 * and value controls are visible, then fills the value control's property and options. Changing
 * one of the three field combos repeats the value steps. The OK button runs the batch update
 * inside a trace span, and opening the value F7 applies the helper's filter.
 */
package kd.bd.master;

import java.util.EventObject;

import kd.bd.master.helper.BatchUpdFieldHelper;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * <p>批量修改字段单据插件</p>
 **/
public class BatchUpdFieldFormPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(BatchUpdFieldFormPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 设置修改字段的可见性
        BatchUpdFieldHelper.setUpdFieldVisibility(this.getView());
        // 设置修改值的可见性
        BatchUpdFieldHelper.setUpdValVisibility(this.getView());
        // 给修改值的动态属性赋值
        BatchUpdFieldHelper.setUpdValProp(this.getView(), this.getModel());
        // 给下拉框字段设置属性
        BatchUpdFieldHelper.setUpdValOptions(this.getView(), this.getModel());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the three field selector combos trigger a refresh; field visibility is set on
        // creation and not recomputed here.
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        // 修改字段下拉框变化时
        if ("customercombofield".equals(fieldKey)
                || "suppliercombofield".equals(fieldKey)
                || "materialcombofield".equals(fieldKey)) {
            // 设置修改值的可见性
            BatchUpdFieldHelper.setUpdValVisibility(this.getView());
            // 给修改值的动态属性赋值
            BatchUpdFieldHelper.setUpdValProp(this.getView(), this.getModel());
            // 给下拉框字段设置属性
            BatchUpdFieldHelper.setUpdValOptions(this.getView(), this.getModel());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These registrations are what route button clicks to click and F7 openings of
        // updatevaluef7 to beforeF7Select.
        this.addClickListeners("btnok");
        BasedataEdit updatevaluef7 = this.getControl("updatevaluef7");
        updatevaluef7.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Keys are lowercased before matching, so "btnok" matches regardless of how the control
        // key is cased.
        String key = ((Control)evt.getSource()).getKey().toLowerCase();
        switch(key) {
            case "btnok":
                // The span covers the whole batch update and is closed by try-with-resources even
                // if the update throws.
                try (TraceSpan span = Tracer.create("bd BatchUpdFieldFormPlugin", "click:BatchUpdFieldHelper.batchUpdate")) {
                    log.info("click ok button, execute bd BatchUpdFieldHelper.batchUpdate");
                    BatchUpdFieldHelper.batchUpdate(this.getView(), this.getModel());
                }
                break;
            default:
                break;
        }
    }

    /**
     * 基础资料下拉框过滤
     * @param f7Event
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent f7Event) {
        BasedataEdit edit = (BasedataEdit)f7Event.getSource();
        // Only updatevaluef7 gets a filter; F7 events from any other control pass through
        // unchanged.
        switch(edit.getKey()) {
            // 修改值
            case "updatevaluef7":
                // 修改值F7过滤
                BatchUpdFieldHelper.updValF7Filter(f7Event, this.getView());
                break;
        }
    }
}
