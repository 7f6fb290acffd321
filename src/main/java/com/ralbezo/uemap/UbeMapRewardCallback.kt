package com.ralbezo.uemap

/**
 * Runs after a reward and passes ube_loop_ask a callback that re-initialises the map.
 */
internal class UbeMapRewardCallback(private val ubeMap: ube_map) : () -> Unit {
    override fun invoke() {
        ubeMap.main.ube_loop_ask(UbeMapRetryInit(ubeMap))
    }
}
