/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

/** The plug-in base of base-data forms. */
public abstract class AbstractBasePlugIn extends AbstractFormPlugin {
}
