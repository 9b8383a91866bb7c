package apicall

/** One call made on a bound service: given the client and the task source its answer settles. */
interface ServiceCall {
    fun transactCallback(a: Any, b: Any)
}
