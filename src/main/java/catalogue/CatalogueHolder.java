/*
 * The target type of app.proxy.ReflectiveProxyHandler: the handler invokes the proxied methods on
 * an instance of it, and loads their declaring classes through this class's loader. The handler
 * calls no member of it, so it declares none.
 */
package catalogue;

public class CatalogueHolder {
}
