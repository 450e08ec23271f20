package world1.test.com.myhelloworldtest.retrofit.annotation

import kotlin.reflect.KClass

/**
 * On a service method that returns a ResponseBody: ApiCall parses the JSON text into [toParseClass].
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class WmpGsonToParse(val toParseClass: KClass<*>)
