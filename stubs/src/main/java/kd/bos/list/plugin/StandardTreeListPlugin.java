/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.orm.DataStore;

/**
 * The plug-in base of a standard tree list, whose tree holds records of a group entity: the tree
 * toolbar (btnnew, btnedit, btndel) reaches treeToolbarClick, and a confirmed "group_bar_del"
 * deletes the node cached as currentNodeId and rebuilds the tree.
 */
public abstract class StandardTreeListPlugin extends AbstractTreeListPlugin {
    private static final String[] TREE_TOOLBAR = {"btnnew", "btnedit", "btndel"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        for (String key : TREE_TOOLBAR) {
            if (getView().getControl(key) instanceof Button) {
                ((Button) getView().getControl(key)).addClickListener(this);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        for (String toolbarKey : TREE_TOOLBAR) {
            if (toolbarKey.equals(key)) {
                treeToolbarClick(evt);
            }
        }
    }

    public void treeToolbarClick(EventObject e) {
    }

    /** The form of a group node: new under the given parent node, or the node itself to edit. */
    protected BillShowParameter createFormShowParameter(String formId, String nodeId, String actionId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParam("parentNodeId", nodeId);
        return parameter;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if ("group_bar_del".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            DataStore.delete(getTreeModel().getGroupProp().getBaseEntityId(), getPageCache().get("currentNodeId"));
            getTreeListView().refreshTreeView();
            ((BillList) getView().getControl("billlistap")).refresh();
        }
    }
}
