package world1.test.com.myhelloworldtest.retrofit.annotation

/**
 * On a service method: ApiCall stores the response in ApiManager.DataStorage under [value].
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class WmpApiCallCaching(val value: String)
