/*
 * Conversion plugin that ties each push to a business organisation passed in the conversion option
 * variable createOrg. Before source data is read, it runs a helper check for that organisation and
 * the target bill type. When the variable is set, initVariable also makes it the push's default
 * organisation. After conversion, every converted target entity goes to a helper that sets target
 * fields, using the variable or "0" when it is absent. For mpdm_materialplan targets without the
 * variable, each entity's own createorg is checked first.
 */
package kd.bd.master.botp;

import kd.bd.master.helper.GenerateMaterialBizInfoHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class AutoGenerateMaterialBizInfoBotpPlugIn extends AbstractConvertPlugIn {
   private static Log log = LogFactory.getLog(AutoGenerateMaterialBizInfoBotpPlugIn.class);

   public void beforeGetSourceData(BeforeGetSourceDataEventArgs e) {
      super.beforeGetSourceData(e);
      String tgtMainType = this.getTgtMainType().toString();
      boolean isContainsCreateOrg = this.getOption().containsVariable("createOrg");
      if (!isContainsCreateOrg) {
         log.info("isContainsCreateOrg is false");
      } else {
         String bizOrg = this.getOption().getVariableValue("createOrg");
         // The span wraps only the helper check and is closed in finally; if the check threw, a
         // failure while closing is added as suppressed, so the check's own error is what
         // propagates.
         TraceSpan span = Tracer.create("AutoGenerateMaterialBizInfoBotpPlugIn", "beforeGetSourceData:GenerateMaterialBizInfoHelper.beforeGenerateChecking");
         Throwable primaryError = null;

         try {
            GenerateMaterialBizInfoHelper.beforeGenerateChecking(bizOrg, tgtMainType);
         } catch (Throwable error) {
            primaryError = error;
            throw error;
         } finally {
            if (span != null) {
               if (primaryError != null) {
                  try {
                     span.close();
                  } catch (Throwable closeError) {
                     primaryError.addSuppressed(closeError);
                  }
               } else {
                  span.close();
               }
            }

         }

      }
   }

   public void initVariable(InitVariableEventArgs e) {
      PushArgs arg = (PushArgs)e.getConvertArgs();
      boolean isContainsCreateOrg = this.getOption().containsVariable("createOrg");
      if (isContainsCreateOrg) {
         String bizOrg = this.getOption().getVariableValue("createOrg");
         // A createOrg value that is not a decimal long makes Long.valueOf throw
         // NumberFormatException here.
         Long defOrgId = Long.valueOf(bizOrg);
         arg.setDefOrgId(defOrgId);
      }

   }

   public void afterConvert(AfterConvertEventArgs e) {
      super.afterConvert(e);
      boolean isContainsCreateOrg = this.getOption().containsVariable("createOrg");
      // "0" is what setTargetBillFields receives when the option carries no createOrg variable.
      String bizOrg = "0";
      if (isContainsCreateOrg) {
         log.info("isContainsCreateOrg is false");
         bizOrg = this.getOption().getVariableValue("createOrg");
      }

      String tgtMainType = this.getTgtMainType().toString();
      ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
      // Only target entities of the main target type are collected, and these same entities go to
      // both helper calls below.
      ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);
      if (!isContainsCreateOrg && "mpdm_materialplan".equals(tgtMainType)) {
         for (ExtendedDataEntity entity : entitys) {
            DynamicObject createorg = entity.getDataEntity().getDynamicObject("createorg");
            if (createorg != null) {
               String createorgId = createorg.getString("id");
               String createorgName = createorg.getString("name");
               GenerateMaterialBizInfoHelper.afterConvertChecking(createorgId, createorgName, tgtMainType);
            }
         }
      }

      GenerateMaterialBizInfoHelper.setTargetBillFields(entitys, bizOrg, tgtMainType);
   }
}
