/*
 * The interceptor element of a context chain, found under InterceptorKey; ContextFold.COMBINE keeps
 * it the outermost node of a chain so lookups find it first.
 */
package app.coroutine.context

interface InterceptorElement : Element2

object InterceptorKey : Key2<InterceptorElement>
