/*
 * Base for wrappers that hold a class resolved by name and one instance of it, and call its
 * methods through reflection. There are three constructors: one uses the public no-argument
 * constructor, one checks an existing object against the class, and one picks a constructor by
 * parameter types. Reflection failures are wrapped in BillingClientException. The one-argument
 * invokeMethod rethrows that exception without declaring it. Subclasses pass their target class
 * names and build typed methods on invokeMethod.
 */
package co.ab180.airbridge.internal.billing.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public abstract class ReflectiveWrapper {
    /**
     * Set once by a constructor. Every instance-method lookup uses getMethod on it, so only public
     * methods, inherited ones included, are reachable.
     */
    private Class clazz;
    private Object instance;

    public ReflectiveWrapper(String clsName) throws BillingClientException {
        try {
            this.clazz = Class.forName(clsName);
            // Class.newInstance needs an accessible no-argument constructor, and it passes on any
            // exception that constructor throws without wrapping it.
            this.instance = clazz.newInstance();
        } catch (ClassNotFoundException e) {
            throw new BillingClientException(e);
        } catch (IllegalAccessException e) {
            throw new BillingClientException(e);
        } catch (InstantiationException e) {
            throw new BillingClientException(e);
        }
    }

    public Class getClazz() {
        return clazz;
    }

    public ReflectiveWrapper(String clsName, Object instance) throws BillingClientException {
        try {
            this.clazz = Class.forName(clsName);
            // isInstance is false for null, so a null instance is rejected with
            // BillingClientException instead of being stored.
            if (clazz.isInstance(instance)) {
                this.instance = instance;
            } else {
                throw new BillingClientException("Instance type is not same as class name that you provided");
            }
        } catch (ClassNotFoundException e) {
            throw new BillingClientException(e);
        }
    }

    public ReflectiveWrapper(String clsName, Class[] constructors, Object[] initArgs) throws BillingClientException {
        try {
            this.clazz = Class.forName(clsName);
            // getConstructor matches only public constructors whose parameter types equal the
            // array exactly, element by element.
            Constructor c = clazz.getConstructor(constructors);
            this.instance = c.newInstance(initArgs);
        } catch (ClassNotFoundException e) {
            throw new BillingClientException(e);
        } catch (NoSuchMethodException e) {
            throw new BillingClientException(e);
        } catch (IllegalAccessException e) {
            throw new BillingClientException(e);
        } catch (InvocationTargetException e) {
            throw new BillingClientException(e);
        } catch (InstantiationException e) {
            throw new BillingClientException(e);
        }
    }

    public static Object invokeStaticMethod(String clsName, String methodName) throws BillingClientException {
        try {
            // The receiver is null because the method is static. An InvocationTargetException
            // keeps the method's own exception as its cause inside the wrapper.
            return Class.forName(clsName).getMethod(methodName).invoke(null);
        } catch (ClassNotFoundException e) {
            throw new BillingClientException(e);
        } catch (NoSuchMethodException e) {
            throw new BillingClientException(e);
        } catch (IllegalAccessException e) {
            throw new BillingClientException(e);
        } catch (InvocationTargetException e) {
            throw new BillingClientException(e);
        }
    }

    public static Object invokeStaticMethod(String clsName, String methodName, Class[] classTypes, Object[] args) throws BillingClientException {
        try {
            // classTypes selects the overload, and args must match it in count and order.
            return Class.forName(clsName).getMethod(methodName, classTypes).invoke(null, args);
        } catch (ClassNotFoundException e) {
            throw new BillingClientException(e);
        } catch (NoSuchMethodException e) {
            throw new BillingClientException(e);
        } catch (IllegalAccessException e) {
            throw new BillingClientException(e);
        } catch (InvocationTargetException e) {
            throw new BillingClientException(e);
        }
    }

    public Object getInstance() {
        return instance;
    }

    /**
     * Declares no checked exception: the inner catches wrap reflection failures, and the outer
     * catch passes every Throwable, the wrapped BillingClientException included, through
     * sneakyThrow. Callers such as isReady can therefore receive a BillingClientException with no
     * throws clause.
     */
    public Object invokeMethod(String methodName) {
        try {
            try {
                return clazz.getMethod(methodName).invoke(instance);

            } catch (NoSuchMethodException e) {
                throw new BillingClientException(e);
            } catch (IllegalAccessException e) {
                throw new BillingClientException(e);
            } catch (InvocationTargetException e) {
                throw new BillingClientException(e);
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns normally; the throw keyword only satisfies the compiler's
            // flow analysis.
            throw sneakyThrow(thrown);
        }
    }

    public Object invokeMethod(String methodName, Class[] classTypes, Object[] args) throws BillingClientException {
        try {
            return clazz.getMethod(methodName, classTypes).invoke(instance, args);

        } catch (NoSuchMethodException e) {
            throw new BillingClientException(e);
        } catch (IllegalAccessException e) {
            throw new BillingClientException(e);
        } catch (InvocationTargetException e) {
            throw new BillingClientException(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to a type variable is erased, so the original Throwable is thrown unchanged and
        // unchecked.
        throw (T) thrown;
    }

}
