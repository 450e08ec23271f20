/*
 * Holds the shared API entry point, where the legacy service interface is built by ApiWizard on
 * first read and then reused.
 */
package com.renrito.retrofit

import com.renrito.retrofit.legacy.LegacyApi

object Api {
    const val DEBUG = false
    const val TAG = "#api"
    private const val DOMAIN_MAPI        = "https://mapi.shop.example/"
    private const val DOMAIN_MEMBER      = "https://member.shop.example/"
    private const val DOMAIN_USER        = "https://customer.shop.example/"
    private const val DOMAIN_WMP_APP       = "https://app.shop.example/"

    @JvmStatic
    val legacy: LegacyApi by lazy {
        ApiWizard.create(LegacyApi::class.java)
    }
}
