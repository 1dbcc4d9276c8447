package kd.bos.list.plugin;

/** Stand-in for the host platform: the base of standard (group) tree list plug-ins. */
public class StandardTreeListPlugin extends AbstractTreeListPlugin {
}
