/*
 * Validator whose validate method is empty, so it reports no errors.
 */
package kd.scm.ent.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

@Deprecated
public class EntSpuSubmitCheckValidator extends AbstractValidator {

  @Override
  public void validate() {
  }
}
