/*
 * The key an element of a context chain is looked up and removed by; keys match by identity.
 */
package app.coroutine.context

interface Key2<E : Element2>
