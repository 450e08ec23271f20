/*
 * Immutable request settings (a storage type, an optional cache key and a reset flag), copied once
 * from a Builder, whose build() is the only way to get an instance.
 */
package com.renrito.retrofit

class ApiDataStorage private constructor(builder: Builder) {
	val type: Type
	val cacheKey: String?
	val reset: Boolean

	/**
	 * Each constant returns a fixed code from value(): UNKNOWN is -1, MAIN 1 and CATEGORY 2.
	 */
	enum class Type {
		UNKNOWN {
			override fun value(): Int {
				return -1
			}
		},
		MAIN {
			override fun value(): Int {
				return 1
			}
		},
		CATEGORY {
			override fun value(): Int {
				return 2
			}
		};

		abstract fun value(): Int
	}

	init {
		this.type = builder.type
		this.cacheKey = builder.cacheKey
		this.reset = builder.reset
	}

	class Builder {
		val type: Type
		val cacheKey: String?
		var reset: Boolean = false

		constructor(key: String?) {
			this.type = ApiDataStorage.Type.UNKNOWN
			this.cacheKey = key
		}

		constructor(type: ApiDataStorage.Type, key: String?) {
			this.type = type
			this.cacheKey = key
		}

		fun build(): ApiDataStorage {
			return ApiDataStorage(this)
		}

		fun reset(reset: Boolean): Builder {
			this.reset = reset
			return this
		}
	}
}
