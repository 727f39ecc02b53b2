/*
 * Registers the two rules for a login code on a validation builder, in order: blank input reports
 * CODE_EMPTY and too-short input reports CODE_INVALID_LENGTH.
 */
package com.quavebex.corp.msc15.login

object LoginValidationRules : (ValidationBuilder<String?, CodeValidationError>) -> Unit {

    override fun invoke(builder: ValidationBuilder<String?, CodeValidationError>) {
        builder.addRule(FieldValidator.IS_BLANK, CodeValidationError.CODE_EMPTY)
        builder.addRule(FieldValidator.IS_TOO_SHORT, CodeValidationError.CODE_INVALID_LENGTH)
    }
}
