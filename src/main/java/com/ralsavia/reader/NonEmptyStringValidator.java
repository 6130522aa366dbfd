/*
 * Accepts a string only when TextUtils.isEmpty reports it neither null nor zero-length.
 */
package com.ralsavia.reader;

import android.text.TextUtils;

public class NonEmptyStringValidator extends Validator<String> {

   @Override
   public boolean isValid(String stringToCheck) {
      return !TextUtils.isEmpty(stringToCheck);
   }
}
