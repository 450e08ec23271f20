/*
 * Bridges OkHttp cookies to the WebView CookieManager, so HTTP requests and web pages share one
 * cookie store keyed by host.
 */
package com.renrito.retrofit

import android.webkit.CookieManager

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class ApiCookieJar : CookieJar {
    companion object {
        private const val TAG = "ApiCookieJar"
    }

    private val cookieManager = CookieManager.getInstance()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val host = url.host()
        for (cookie in cookies) {
            cookieManager.setCookie(host, cookie.toString())
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val cookies = ArrayList<Cookie>()
        // CookieManager returns one "name=value; name=value" string, which is split and parsed
        // piece by piece against the request URL; pieces that fail to parse are dropped.
        val cookieList = cookieManager.getCookie(url.host())
        cookieList?.run {
            val splitCookies = cookieList.split(";")
            for (splitCookie in splitCookies) {
                val cookie = Cookie.parse(url, splitCookie.trim { it <= ' ' })
                cookie?.name()?.run {
                    cookies.add(cookie)
                }
            }
        }
        return cookies
    }
}
