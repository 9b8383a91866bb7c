/*
 * A collection that prints its backing array through ViewHelper.arrayToString; where the array
 * holds the collection itself, that element prints as "(this Collection)".
 */
package app.collections

interface ArrayFormatter
