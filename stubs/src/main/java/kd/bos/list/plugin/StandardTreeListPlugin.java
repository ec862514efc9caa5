/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.list.plugin;

/** The plug-in base of a standard tree list, whose tree holds records of a group entity. */
public abstract class StandardTreeListPlugin extends AbstractTreeListPlugin {
}
