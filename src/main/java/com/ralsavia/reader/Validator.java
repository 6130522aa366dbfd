/*
 * Abstract single-value check, with a helper that applies it across a varargs batch.
 */
package com.ralsavia.reader;

import com.ralsavia.reader.util.logging.AppLogger;

public abstract class Validator<ObjTypeToCheck> {

   //==============ABSTRACTION======================

   public abstract boolean isValid(final ObjTypeToCheck objectToCheck);

   //=================PUBLIC===========================
   public boolean validateAll(ObjTypeToCheck... checkingArgs) {
      // True only for a non-null array whose every element passes isValid; the loop stops at the
      // first failure, logs once and returns false. An empty array yields true. Example:
      // validateAll("a", "", "b") on NonEmptyStringValidator fails on "" and never checks "b".
      boolean checkResult = false;
      if (checkingArgs != null) {
         for (int i = 0; i < checkingArgs.length; i++) {
            boolean currentCheckResult = isValid(checkingArgs[i]);
            if (!currentCheckResult) {
               AppLogger.info("NullCheckerLog - " + "Some of passed arguments are null or empty");
               return checkResult;
            }
         }
         checkResult = true;
      }
      return checkResult;
   }

}
