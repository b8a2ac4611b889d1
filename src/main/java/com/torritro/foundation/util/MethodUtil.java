package com.torritro.foundation.util;

import java.lang.reflect.Method;

/**
 * Notes：方法工具类
 */
public class MethodUtil {
    private Object target;
    private String methodName;

    public MethodUtil() {
    }

    public MethodUtil(Object target) {
        this.target = target;
    }

    public MethodUtil(Object target, String methodName) {
        this.target = target;
        this.methodName = methodName;
    }

    /**
     * The trailing arguments are accepted but not kept. Pass them to invoke instead.
     */
    public static MethodUtil function(Object target, Object ...objects) {
        return new MethodUtil(target);
    }

    public static MethodUtil function(Object target, String methodName, Object ...objects) {
        return new MethodUtil(target, methodName);
    }

    /**
     * Notes:
     * 通过反射获取并执行对象的函数
     *
     * @param objects 执行函数所需要的参数
     */
    public Object invoke(Object ...objects) {
        // Only methods declared on the target's own class are searched, not inherited ones.
        // Without a name, the class must declare exactly one method, otherwise null is returned
        // and nothing is called. A name the class does not declare ends in NoSuchMethodException.
        try {
            Method[] ms = target.getClass().getDeclaredMethods();
            Method targetMethod = null;
            if (this.methodName == null && ms.length == 1) {
                targetMethod = ms[0];
            } else if (this.methodName != null && ms.length >= 1) {
                for (Method m : ms) {
                    // The first declared method with this name wins. Overloads are not told apart
                    // by their parameter types.
                    if (this.methodName.equals(m.getName())) {
                        targetMethod = m;
                        break;
                    }
                }
            } else {
                return null;
            }
            if (targetMethod == null) {
                throw new NoSuchMethodException(this.methodName);
            }
            // Lets private methods be called too.
            targetMethod.setAccessible(true);
            return targetMethod.invoke(target, objects);
        } catch (Exception e) {
            // Reflection failures are rethrown unchecked, including exceptions thrown by the
            // called method.
            throw new RuntimeException(e);
        }
    }

    /**
     * Notes:
     *  让设置过来的Target与当前的MothodUtil绑定
     *
     * @param anothertarget 要绑定的目标对象
     */
    public void rebund(Object anothertarget) {
        this.target = anothertarget;
    }

    public Object getTarget() {
        return target;
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }
}
