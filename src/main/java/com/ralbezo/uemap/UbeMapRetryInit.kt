package com.ralbezo.uemap

/**
 * Callback that reruns ube_map_init on the given map each time it is invoked.
 */
internal class UbeMapRetryInit(private val ubeMap: ube_map) : () -> Unit {
    override fun invoke() {
        ubeMap.ube_map_init()
    }
}
