/*
 * Forwards every call made on a proxy to a DelegateTarget. It looks up the called method's
 * declaring type again by name, through DelegateTarget's class loader, and invokes the method with
 * the same name and parameter types on the delegate. Exceptions thrown by the delegate reach the
 * caller unwrapped; other reflection failures become a RuntimeException.
 */
package app.reflect;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import delegate.DelegateTarget;

public final class ReflectiveInvocationHandler implements InvocationHandler {
    public final DelegateTarget delegate;

    public ReflectiveInvocationHandler(DelegateTarget delegate) {
        this.delegate = delegate;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // The declaring interface is loaded again by name here, so the Method that runs belongs to
        // the copy of the type visible to this loader.
        ClassLoader classLoader = DelegateTarget.class.getClassLoader();
        try {
            Class<?> target = Class.forName(method.getDeclaringClass().getName(), true, classLoader);
            Method targetMethod = target.getDeclaredMethod(method.getName(), method.getParameterTypes());
            return targetMethod.invoke(delegate, args);
        } catch (InvocationTargetException e) {
            // Rethrowing the cause lets the proxy's caller see the delegate's own exception type
            // instead of InvocationTargetException.
            throw e.getTargetException();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Reflection failed for method " + method, e);
        }
    }
}
