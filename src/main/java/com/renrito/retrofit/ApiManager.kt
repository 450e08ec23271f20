/*
 * Process-wide singleton holding shared HTTP state: a cookie jar, default headers, the app version
 * and a tag-keyed registry of Rx disposables. initialize must succeed before ApiWizard builds a
 * Retrofit, since ApiWizard throws while initialized is false. Disposables added under one tag
 * share a CompositeDisposable, so cancel disposes them as a group, while remove only forgets the
 * group without disposing it. DataStorage is a separate global key-value store made of two maps.
 */
package com.renrito.retrofit

import android.content.Context
import android.content.pm.PackageManager

import com.renrito.retrofit.ApiDataStorage.Type

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

class ApiManager : IRxHttpManager<Any> {
    var initialized: Boolean = false
        private set
    val cookie: ApiCookieJar = ApiCookieJar()
    private val mMaps = HashMap<Any, CompositeDisposable>()

    var appVersion: String = "unknown"
    var defaultHeader: Map<String, String> = LinkedHashMap()

    /**
     * ApiManager 의 내부 Data 저장소
     * @see DataStorage
     * @see getObject()
     * @see setObject()
     */
    object DataStorage {

        val main: MutableMap<String, Any> = LinkedHashMap<String, Any>()
        val category: MutableMap<String, Any> = LinkedHashMap()

        @JvmOverloads
        fun setObject(key: String, obj: Any, type: Type = Type.MAIN) {
            when (type) {
                Type.MAIN -> main.put(key, obj)
                Type.CATEGORY -> category.put(key, obj)
                else -> main.put(key, obj)
            }

        }

        @JvmOverloads
        fun getObject(key: String, type: Type = Type.MAIN): Any {
            return when (type) {
                Type.MAIN -> main[key]!!
                Type.CATEGORY -> category[key]!!
                else -> main[key]!!
            }
        }

        fun removeData(type: Type, vararg keys: String) {
            for (key in keys) {
                when (type) {
                    Type.MAIN -> if (main[key] != null) {
                        main.remove(key)
                    }
                    Type.CATEGORY -> if (category[key] != null) {
                        category.remove(key)
                    }
                    else -> if (main[key] != null) {
                        main.remove(key)
                    }
                }
            }
        }

        fun clearAll() {
            main.clear()
            category.clear()
        }
    }


    /**
     * Only a found package marks the manager initialized. NameNotFoundException is swallowed,
     * leaving initialized false and appVersion as unknown.
     */
    fun initialize(context: Context) {
        try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            pInfo?.let { packageInfo ->
                appVersion = packageInfo.versionName
                initialized = true
            }
        } catch (e: PackageManager.NameNotFoundException) {
        }
    }

    /**
     * The first disposable for a tag creates its group, and later ones join that group.
     */
    override fun add(tag: Any, disposable: Disposable) {
        var group: CompositeDisposable? = mMaps[tag]
        if (group != null) {
            group.add(disposable)
        } else {
            group = CompositeDisposable()
            group.add(disposable)
            mMaps.put(tag, group)
        }
    }

    override fun remove(tag: Any) {
        if (!mMaps.isEmpty()) {
            mMaps.remove(tag)
        }
    }

    /**
     * A group that is already disposed stays in the map; only a live group is disposed and then
     * removed.
     */
    override fun cancel(tag: Any) {
        if (!mMaps.isEmpty()) {
            val compositeDisposable = mMaps[tag]
            if (compositeDisposable != null && !compositeDisposable.isDisposed()) {
                compositeDisposable.dispose()
                mMaps.remove(tag)
            }
        }
    }

    override fun cancel(vararg tags: Any) {
        for (tag in tags) {
            cancel(tag)
        }
    }

    override fun cancelAll() {
        if (!mMaps.isEmpty()) {
            // Removing through the iterator avoids ConcurrentModificationException while the map
            // is being walked.
            val iterator = mMaps.entries.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                val tag = entry.key
                val compositeDisposable = mMaps[tag]
                if (compositeDisposable != null) {
                    compositeDisposable.dispose()
                    iterator.remove()
                }
            }
        }
    }

    companion object {

        private var instance: ApiManager? = null

        /**
         * Double-checked lazy creation inside an already synchronized method; every call returns
         * the same instance.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(): ApiManager {
            if (instance == null) {
                synchronized(ApiManager::class.java) {
                    if (instance == null) {
                        instance = ApiManager()
                    }
                }
            }
            return instance!!
        }
    }
}
