package com.zallazo

object Config {
    // The backend on this machine (in this project, the stand-in in stubs/backend)
    const val BASE_URL = "http://127.0.0.1:8089/"
    /**
     * Both paths rely on BASE_URL ending in a slash.
     */
    const val WALLET_API = BASE_URL + "wallet"
    const val DEPOSIT_API = BASE_URL + "deposit"
}
