/*
 * Abstract base that combines FilterState with Closeable and AutoCloseable for subclasses.
 */
package app.base

import java.io.Closeable

abstract class BaseCloseable : FilterState(), Closeable, AutoCloseable
