/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Button;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.UserEdit;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * A form opened from its form file: its model, controls, page cache and plug-ins, and what it was
 * asked to show (visible and enabled state, notifications, forms shown, data returned, closed).
 */
public class FormView implements IFormView {
    private static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();
    private static final Map<String, Class<? extends Control>> KINDS = new HashMap<>();
    static {
        KINDS.put("button", Button.class);
        KINDS.put("field", FieldEdit.class);
        KINDS.put("combo", ComboEdit.class);
        KINDS.put("basedata", BasedataEdit.class);
        KINDS.put("billlist", BillList.class);
        KINDS.put("filtercontainer", FilterContainer.class);
        KINDS.put("treeview", TreeView.class);
        KINDS.put("search", Search.class);
        KINDS.put("toolbar", Toolbar.class);
        KINDS.put("tab", Tab.class);
        KINDS.put("container", Container.class);
        KINDS.put("entrygrid", EntryGrid.class);
        KINDS.put("useredit", UserEdit.class);
        KINDS.put("filtergrid", FilterGrid.class);
    }

    protected final FormShowParameter parameter;
    protected final FormMetadata meta;
    protected final AbstractFormDataModel model;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final PageCache pageCache = new PageCache();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<ConfirmCallBackListener> confirms = new ArrayList<>();
    private final List<FormOperate> operations = new ArrayList<>();
    private Object returnData;
    private boolean closed;
    private int requests;
    private boolean closeAsked;

    protected FormView(FormShowParameter parameter, FormMetadata meta) {
        this.parameter = parameter;
        this.meta = meta;
        MainEntityType type = parameter instanceof ListShowParameter ? meta.listType() : EntityMetadataCache.getDataEntityType(meta.getEntityNumber());
        this.model = new AbstractFormDataModel(type, this::firePropertyChanged) {
        };
        this.model.setRowListener(e -> fire(p -> p.afterAddRow(e)));
    }

    /** Opens a form, or the list of a ListShowParameter's form, as the host does (stand-in trigger). */
    public static FormView open(FormShowParameter parameter) {
        boolean list = parameter instanceof ListShowParameter;
        String formId = list ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        FormMetadata meta = FormMetadata.get(formId);
        if (meta == null) {
            throw new IllegalArgumentException("No form file for " + formId);
        }
        FormView view = !list ? new FormView(parameter, meta)
                : meta.getControls().containsValue("treeview") ? new TreeListView(parameter, meta) : new ListView(parameter, meta);
        VIEWS.put(parameter.getPageId(), view);
        view.start();
        return view;
    }

    /** An open view by its page id (stand-in only). */
    public static FormView find(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    protected void start() {
        createControls();
        createPlugins(false);
        fire(p -> p.initialize());
        fire(p -> p.registerListener(new EventObject(this)));
        if (parameter.getCopySourcePk() != null) {
            model.copy(parameter.getCopySourcePk());
            fire(p -> p.afterCopyData(new EventObject(this)));
        } else if (parameter.getPkId() != null) {
            model.load(parameter.getPkId());
            fire(p -> p.afterLoadData(new EventObject(this)));
        } else {
            model.createNewData();
            fire(p -> p.afterCreateNewData(new EventObject(this)));
        }
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
    }

    protected void createControls() {
        for (IDataEntityProperty property : model.getDataEntityType().getAllFields().values()) {
            String kind = property instanceof BasedataProp ? "basedata" : "combo".equals(kindOf(property)) ? "combo" : "field";
            addControl(property.getName(), kind);
        }
        for (Map.Entry<String, String> control : meta.getControls().entrySet()) {
            addControl(control.getKey(), control.getValue());
        }
    }

    private static String kindOf(IDataEntityProperty property) {
        return property instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty
                ? ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) property).getKind() : null;
    }

    private void addControl(String key, String kind) {
        String[] words = kind.trim().split("\\s+");
        Class<? extends Control> type = KINDS.getOrDefault(words[0], Control.class);
        try {
            Control control = type.getDeclaredConstructor().newInstance();
            if (control instanceof Container) {
                ((Container) control).getItemKeys().addAll(Arrays.asList(words).subList(1, words.length));
            }
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    protected void createPlugins(boolean list) {
        List<String> classNames = new ArrayList<>(meta.getPlugins(list));
        classNames.addAll(parameter.getCustPlugins());
        for (String className : classNames) {
            try {
                IFormPlugin plugin = (IFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    protected void fire(Consumer<IFormPlugin> event) {
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    private void firePropertyChanged(PropertyChangedArgs args) {
        fire(p -> p.propertyChanged(args));
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return meta.getEntityNumber();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    /** An import hands its rows to the plug-ins, which may cancel rows (stand-in trigger). */
    public InitImportDataEventArgs importData(List<Map<String, Object>> rows) {
        InitImportDataEventArgs args = new InitImportDataEventArgs(rows);
        fire(p -> p.initImportData(args));
        return args;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return find(pageId);
    }

    @Override
    public IFormView getView(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    @Override
    public IFormView getParentView() {
        return find(parameter.getParentPageId());
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        return type == IPageCache.class ? (T) pageCache : null;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enable.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int rowIndex, String... keys) {
        for (String key : keys) {
            enable.put(key + "#" + rowIndex, value);
        }
    }

    /** Whether a control is shown; shown unless a plug-in hid it (stand-in only). */
    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    /** Whether a control, or a control in an entry row, is enabled (stand-in only). */
    public boolean isEnable(String key) {
        return enable.getOrDefault(key, true);
    }

    public boolean isEnable(String key, int rowIndex) {
        return enable.getOrDefault(key + "#" + rowIndex, isEnable(key));
    }

    @Override
    public void showForm(FormShowParameter child) {
        child.setParentPageId(getPageId());
        child.setCustomParams(JSON.parseObject(JSON.toJSONString(child.getCustomParams())));
        shownForms.add(child);
        String formId = child instanceof ListShowParameter ? ((ListShowParameter) child).getBillFormId() : child.getFormId();
        if (FormMetadata.get(formId) != null) {
            open(child);
        }
    }

    /** The forms this view was asked to show, in order (stand-in only). */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    @Override
    public void showMessage(String message) {
        notifications.add("message: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener listener) {
        notifications.add("confirm: " + message);
        confirms.add(listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        notifications.add("confirm: " + message);
    }

    /** The user answers the last confirmation asked: its listener is told (stand-in trigger). */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirms.remove(confirms.size() - 1);
        listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(listener.getCallBackId(), result));
    }

    /** The notifications, messages and confirmations shown, each "kind: text" (stand-in only). */
    public List<String> getNotifications() {
        return notifications;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** The data this view returned to its parent (stand-in only). */
    public Object getReturnData() {
        return returnData;
    }

    /**
     * Runs a user's request on this view (stand-in only): a close asked for during it, with the
     * parent's close callback, is done when the request has finished, as the host does.
     */
    public void request(Runnable action) {
        requests++;
        try {
            action.run();
        } finally {
            requests--;
        }
        if (requests == 0 && closeAsked) {
            closeAsked = false;
            close();
        }
    }

    @Override
    public void close() {
        if (requests > 0) {
            closeAsked = true;
            return;
        }
        if (closed) {
            return;
        }
        closed = true;
        VIEWS.remove(getPageId());
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null && callBack.getPlugin() != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    /**
     * The user closes the form: the plug-ins are told, and a form whose data changed asks whether
     * to save instead of closing (stand-in trigger).
     */
    public void closeByUser() {
        fire(p -> p.beforeClosed(new BeforeClosedEvent(this)));
        if (model.getDataChanged()) {
            notifications.add("confirm: 数据已修改，是否保存？");
        } else {
            close();
        }
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** Runs an operation, between the plug-ins' before and after events; a plug-in may cancel it. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        operations.add(operate);
        doOperation(operateKey, option, result);
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result)));
        return result;
    }

    /** The operations that ran, with their options (stand-in only). */
    public List<FormOperate> getOperations() {
        return operations;
    }

    /** The operation's work on the store. */
    protected void doOperation(String operateKey, OperateOption option, OperationResult result) {
        if (Arrays.asList("save", "submit", "audit", "unsubmit", "unaudit", "delete").contains(operateKey)) {
            if ("submit".equals(operateKey)) {
                OperationServiceHelper.execute("save", model.getDataEntity(), result);
            }
            if (result.isSuccess()) {
                OperationServiceHelper.execute(operateKey, model.getDataEntity(), result);
            }
            if (result.isSuccess()) {
                model.setDataChanged(false);
            }
        } else if ("close".equals(operateKey)) {
            close();
        } else if ("newentry".equals(operateKey)) {
            for (IDataEntityProperty property : model.getDataEntityType().getProperties()) {
                if (property.isCollection() && property.getItemType() instanceof EntryType) {
                    model.createNewEntryRow(property.getName());
                    break;
                }
            }
        } else if ("copy".equals(operateKey)) {
            FormShowParameter copy = new BaseShowParameter();
            copy.setFormId(parameter.getFormId());
            copy.setCopySourcePk(model.getDataEntity().getPkValue());
            showForm(copy);
        }
    }

    /**
     * In this stub the method does nothing; on the platform, updateView with a key pushes that
     * control's current model value to the client page.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * In this stub the method does nothing; on the platform, updateView with no key refreshes the
     * whole form on the client.
     */
    @Override
    public void updateView() {
    }

    /**
     * In this stub the method does nothing; on the platform, sendFormAction sends the given view's
     * pending client actions, such as a parent view that a child form changed.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }
}
