/*
 * Reads integer request parameters, checking the call's own parameters before an optional extra
 * set.
 */
package uk.co.ixrerix.door.util

import io.ktor.application.ApplicationCall
import io.ktor.features.NotFoundException
import io.ktor.http.Parameters

fun ApplicationCall.requiredIntParameter(name: String, parameters: Parameters? = null): Int {
    // A value present on the call wins even if unparsable, so "abc" throws rather than consulting
    // the extra set.
    return (this.parameters[name] ?: parameters?.get(name))?.toIntOrNull()
        ?: throw NotFoundException("Parameter $name not given")
}

fun ApplicationCall.optionalIntParameter(name: String, defaultValue: Int, parameters: Parameters? = null): Int {
    // Absent or unparsable values yield defaultValue.
    return (this.parameters[name] ?: parameters?.get(name))?.toIntOrNull()
        ?: defaultValue
}
