package com.torlavex.cs.internal.services;

import com.caucho.hessian.client.HessianRuntimeException;
import com.caucho.hessian.io.HessianProtocolException;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.InvalidTokenException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Invocation handler that forwards calls to a {@link RemoteServerService},
 * retries calls with a refreshed task token and converts remote exceptions.
 **/
@Version("@(#) %full_filespec: RemoteExceptionHandler.java,17:java:W#1 %")
public class RemoteExceptionHandler implements InvocationHandler
{
    private final RemoteServerService remoteServer;
    private static final Logger log = Logger.getLogger(RemoteExceptionHandler.class);
    

    public RemoteExceptionHandler(RemoteServerService remoteServer)
    {
        this.remoteServer = remoteServer;
    }

    
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        try
        {
            // Reflection wraps anything the target throws in InvocationTargetException. The
            // branches below unwrap it and decide what the proxy caller sees.
            return method.invoke(remoteServer, args);
        }
        catch (InvocationTargetException e)
        {
            Throwable cause = e.getCause();

            // An invalid task token gets one retry with a refreshed token. If no retry is
            // possible, the original exception is rethrown.
            if (cause instanceof InvalidTokenException)
            {
                return refreshRemoteTokenAndRetry((InvalidTokenException)cause, method, args);
            }
            else if (cause instanceof HessianRuntimeException)
            {
                //
                // The actual failure is carried as the root cause of the HessianRuntimeException.
                //
                
                HessianRuntimeException hre = (HessianRuntimeException) cause;
                Throwable rootCause = hre.getRootCause();
                // Mapping: a missing root cause, or a ConnectException found directly or under a
                // HessianProtocolException, becomes RuntimeConnectException. Any other root cause
                // is wrapped in ChangeRuntimeException.
                if (rootCause == null)
                {
                    throw new RuntimeConnectException(
                            PTUtility.getStringProvider().getResourceString("remoteServerUnavailable"), e);
                }
                else if (rootCause instanceof ConnectException)
                {
                    String m = "Failed to contact the remote server.";
                    throw new RuntimeConnectException(m);
                }

                else if (rootCause instanceof HessianProtocolException)
                {
                    Throwable rootRootCause = ((HessianProtocolException)rootCause).getCause();
                    if (rootRootCause instanceof ConnectException)
                    {
                        throw new RuntimeConnectException(
                                PTUtility.getStringProvider().getResourceString("remoteServerUnavailable"), e);
                    }
                    else
                    {
                        throw new ChangeRuntimeException(rootCause);            // rethrow HessianProtocolException
                    }
                }
                else
                {
                    throw new ChangeRuntimeException(rootCause);                // rethrow unknown Throwable
                }
            }
            else
            {
                throw convertToCompatibleException(method, cause);
            }
        }
    }


    /**
     * It is allowable to throw a runtime exception.
     * Otherwise, if it is one of the other allowable exceptions.
     * Otherwise, it needs to be wrapped inside a change runtime exception.
     */
    private static Throwable convertToCompatibleException(Method method, Throwable cause)
    {
        // Keeps the cause when the proxied method's signature allows it: any RuntimeException or
        // Error, the exact declared type, or a subclass of a declared type. Anything else is
        // wrapped in ChangeRuntimeException, because a proxy that throws an undeclared checked
        // exception surfaces it as UndeclaredThrowableException.
        List<Class<?>> declaredExceptions = Arrays.asList(method.getExceptionTypes());
        
        List<Class<?>> superClasses = new ArrayList<Class<?>>();
        boolean isSuperOfDeclared = false;
        
        // Collects only strict superclasses, because the exact class is tested separately with
        // contains. Example: a FileNotFoundException cause on a method declaring IOException finds
        // IOException here, so the cause passes through unchanged.
        for (Class<?> c = cause.getClass().getSuperclass(); c != null; c = c.getSuperclass())
        {
            superClasses.add(c);
        }

        for (Class<?> c : declaredExceptions)
        {
            if (superClasses.contains(c))
            {
                isSuperOfDeclared = true;
                break;
            }
        }
        
        boolean isMostlyCompatible =      (cause instanceof RuntimeException)
                                       || (cause instanceof Error)
                                       || declaredExceptions.contains(cause.getClass())
                                       || isSuperOfDeclared;
        
        return (isMostlyCompatible) ? cause : new ChangeRuntimeException(cause);
    }

    
    private Object refreshRemoteTokenAndRetry(InvalidTokenException e, Method method, Object[] args)
            throws Throwable
    {
        String invalidToken = e.getInvalidToken();

        // Without the invalid token there is nothing to refresh.
        if (invalidToken == null)
        {
            throw e;
        }
        
        String validToken = null;
        
        try
        {
            validToken = ServiceLocator.taskTokens().refreshRemoteTaskToken(invalidToken);
        }
        catch (Exception e1)
        {
            // Ignore this exception, and fall back to throwing the original 
            // InvalidTokenException.
        }
        
        if (validToken != null)
        {
            // Only the first argument is replaced, and only when it is a String matching the token
            // pattern. Otherwise the original exception is thrown.
            Object arg0 = args[0];
            
            try
            {
                String arg0String = (String) arg0;
                
                if (UserInfo.TOKEN_PATTERN.matcher(arg0String).matches())
                {
                    args[0] = validToken;
                    // The retry calls the target directly, not through this handler, so it cannot
                    // trigger another refresh.
                    return method.invoke(remoteServer, args);
                }
            }
            catch (InvocationTargetException e1)
            {
                throw convertToCompatibleException(method, e1.getCause());
            }
            catch (ClassCastException e1)
            {
                // Ignore, will result in throw of original InvalidTokenException.
                String logMsg = "First parameter of method " + method.getName() + " is not a token.";
                log.info(logMsg);
            }
        }
        
        throw e;
    }

    
    /**
     * Return a {@link RemoteServerService} proxy.  This RemoteServerService proxy
     * will intercept all calls to its public methods, and convert internal
     * exceptions to more appropriate exceptions for the caller.
     * 
     * <p><b>NOTE:</b> You are responsible to create a proxy for each instance of
     * RemoteServerService.  Only provide one proxy per RemoteServerService instance.
     * 
     * @param remoteServer Provide the {@link RemoteServerService} to be proxied.
     * @return The proxy of RemoteServerService.
     */
    public static RemoteServerService wrap(RemoteServerService remoteServer)
    {
        return (RemoteServerService) Proxy.newProxyInstance(
                RemoteExceptionHandler.class.getClassLoader(), 
                new Class<?>[] { RemoteServerService.class }, 
                new RemoteExceptionHandler(remoteServer) 
        );
    }

}
