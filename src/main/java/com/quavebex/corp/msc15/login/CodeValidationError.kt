package com.quavebex.corp.msc15.login

/**
 * Why the verification key typed on the login screen was refused before any request.
 */
enum class CodeValidationError {
    /** Nothing or only blanks typed. */
    CODE_EMPTY,

    /** Fewer than 13 characters. */
    CODE_INVALID_LENGTH
}
