// Stand-in for Yandex MapKit's runtime (served by no registry), with only the members this app
// calls.
package com.yandex.runtime

interface Error {
    fun isValid(): Boolean
}
