package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform: the base of tree list plug-ins. refreshNode gives the children of
 * a node; after a node click the list is filtered with nodeClickFilter.
 */
public class AbstractTreeListPlugin extends AbstractListPlugin {

    public ITreeModel getTreeModel() {
        return ((ListView) getView()).getTreeModel();
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    public void treeNodeClick(TreeNodeEvent e) {
    }

    protected QFilter nodeClickFilter() {
        return null;
    }

    /** the filter of the clicked node (called by the list view) */
    public QFilter getNodeClickFilter() {
        return nodeClickFilter();
    }
}
