/*
 * Collects validation rules in the order they are added, each pairing a check with the error it
 * reports.
 */
package com.quavebex.corp.msc15.login

class ValidationBuilder<T, E> {
    val rules: MutableList<ValidationRule<T, E>> = ArrayList()
    fun addRule(validate: (T) -> Boolean, error: E) {
        rules.add(ValidationRule(validate, error))
    }
}
