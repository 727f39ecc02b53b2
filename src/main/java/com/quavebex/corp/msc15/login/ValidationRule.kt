/*
 * Pairs a check on a value with the error value tied to it.
 */
package com.quavebex.corp.msc15.login

class ValidationRule<T, E>(
    val validate: (T) -> Boolean,
    val value: E
)
