// Stand-in for the OAID library's IGetter (the library is not served here): the callback of
// DeviceID.getOAID.
package com.github.gzuliyujiang.oaid

interface IGetter {
    fun onOAIDGetComplete(result: String)

    fun onOAIDGetError(error: Exception)
}
