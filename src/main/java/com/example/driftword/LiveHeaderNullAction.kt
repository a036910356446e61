/*
 * Private function object whose invoke always returns null, taking no arguments.
 */
package com.example.driftword

private object LiveHeaderNullAction : Function0<Void?> {
    override fun invoke(): Void? = null
}
