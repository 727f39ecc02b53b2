package com.quavebex.corp.msc15.login

object LoginValidationRules : (ValidationBuilder<String?, CodeValidationError>) -> Unit {

    override fun invoke(builder: ValidationBuilder<String?, CodeValidationError>) {
        builder.addRule(FieldValidator.NON_BLANK, CodeValidationError.CODE_EMPTY)
        builder.addRule(FieldValidator.VALID_LENGTH, CodeValidationError.CODE_INVALID_LENGTH)
    }
}
