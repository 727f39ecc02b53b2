/*
 * Maps ambient ids 1, 2, 3, 4 and 6 to names; fromValue returns null otherwise.
 */
package com.quavebex.corp.msc15.login.model

enum class Ambient(val value: Int) {
    CENAM(1), COLOMBIA(2), ALPHA(3), RD(4), QA(6);

    companion object Lookup {
        fun fromValue(value: Int?): Ambient? {
            return Ambient.values().firstOrNull { it.value == value }
        }
    }
}
