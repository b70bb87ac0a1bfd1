package com.evsara.snsutils;

import java.lang.reflect.Method;

/**
 * Calls methods by name through reflection, so that optional classes (plugins, tracking SDKs)
 * need not be present. A class or method that is absent gives null.
 */
public class SNSClassCaller {

	/**
	 * Calls the public static method without arguments of the class named in full.
	 */
	public static Object callStaticMethod(String className, String methodName) {
		try {
			// Only a public method with no parameters is found. It is invoked with a null target,
			// so an instance method throws and ends up as null below.
			return Class.forName(className).getMethod(methodName).invoke(null);
		} catch (ClassNotFoundException e) {
			return null;
		} catch (NoSuchMethodException e) {
			return null;
		} catch (LinkageError e) {
			// present, but a class it needs is absent
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Calls the first public method of the object with that name and as many parameters as
	 * arguments given.
	 */
	public static Object callObjectMethod(Object target, String methodName, Object... args) {
		for (Method m : target.getClass().getMethods()) {
			// A method matches by name and argument count only, not by types. Among overloads of
			// the same count, the first one getMethods lists wins, and its order is unspecified. A
			// type mismatch throws and gives null.
			if (m.getName().equals(methodName) && m.getParameterTypes().length == args.length) {
				try {
					return m.invoke(target, args);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
		}
		// No match gives null, the same as a matched method that returns null.
		return null;
	}
}
