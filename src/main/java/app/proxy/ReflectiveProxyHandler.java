/*
 * Forwards each call on a dynamic proxy to target. It reloads the called method's declaring class
 * by name through the class loader of CatalogueHolder. It then finds the declared method with the
 * same name and parameter types, and invokes it on target with the original arguments.
 */
package app.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import catalogue.CatalogueHolder;

/**
 * Reflective InvocationHandler that forwards every proxied call to the same method,
 * resolved through CatalogueHolder's class loader, on [target].
 */
public final class ReflectiveProxyHandler implements InvocationHandler {
    public final CatalogueHolder target;

    public ReflectiveProxyHandler(CatalogueHolder target) {
        this.target = target;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        CatalogueHolder target = this.target;
        ClassLoader realLoader = CatalogueHolder.class.getClassLoader();
        try {
            // With initialize set to true, forName runs the class's static initializer if it has
            // not run yet; a name this loader cannot resolve throws ClassNotFoundException,
            // handled below.
            Class<?> realCls = Class.forName(method.getDeclaringClass().getName(), true, realLoader);
            Class<?>[] parameterTypes = method.getParameterTypes();
            // getDeclaredMethod sees only methods declared directly on that class, not inherited
            // ones, and matches parameter types as Class objects, so they must be the same classes
            // under both loaders.
            return realCls.getDeclaredMethod(method.getName(), parameterTypes).invoke(target, args);
        } catch (InvocationTargetException e) {
            // Rethrowing the cause lets proxy callers see the exception thrown by the target
            // method itself rather than the reflection wrapper.
            throw e.getTargetException();
        } catch (ReflectiveOperationException e) {
            // Any other reflective failure, such as a missing class or method or denied access, is
            // wrapped in an unchecked exception naming the method.
            throw new RuntimeException("Reflection failed for method " + method, e);
        }
    }
}
