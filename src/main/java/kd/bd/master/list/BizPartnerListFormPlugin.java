/*
 * Toggles four list toolbar items according to whether the business partner feature is enabled.
 */
package kd.bd.master.list;

import kd.bd.master.helper.BizpartnerHelper;
import kd.bos.list.plugin.AbstractListPlugin;

public class BizPartnerListFormPlugin extends AbstractListPlugin {
   private static final String TBL_TBLNEW = "tblnew";
   private static final String TBL_BARITEMAP = "baritemap";
   private static final String TBL_TBLSUBMIT = "tblsubmit";
   private static final String TBL_TBLAUDIT = "tblaudit";

   /**
    * Runs as the list opens: a false result from isEnablepartner makes new, baritemap, submit and
    * audit visible, and a true result hides them.
    */
   public void initialize() {
      if (!BizpartnerHelper.isEnablepartner()) {
         this.getView().setVisible(Boolean.TRUE, new String[]{"tblnew", "baritemap", "tblsubmit", "tblaudit"});
      } else {
         this.getView().setVisible(Boolean.FALSE, new String[]{"tblnew", "baritemap", "tblsubmit", "tblaudit"});
      }

   }
}
