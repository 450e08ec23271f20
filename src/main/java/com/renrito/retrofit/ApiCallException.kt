/*
 * Carries network, HTTP and custom failures as one unchecked exception, with an optional debug
 * message and cause.
 */
package com.renrito.retrofit

class ApiCallException : RuntimeException  {
    var erroCode      = 0
    var debugMsg:String ?= null
        private set

    constructor(throwable: Throwable?) : super(throwable)
    constructor(debugMsg: String?) : super() {
        this.debugMsg = debugMsg
    }

    constructor(debugMsg: String?, throwable: Throwable?) : super(throwable) {
        this.debugMsg = debugMsg
    }

}
