/*
 * Lets callers invoke any public method of a plugin subclass by name through reflection.
 */
package com.evsara.snsutils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SNSPluginBase implements SNSPluginInterface {

	@Override
	public Object callObjectMethod(String name, Object... parameters) {
		Exception err = null;
		Object ret = null;
		Method m[] = getClass().getMethods();
		try {
			for (int i=0; i<m.length; i++) {
				// The first public method with a matching name is used, whatever its parameter
				// types.
				if (m[i].getName().equals(name)) {
					ret = m[i].invoke(this, parameters);
					break;
				}
			}
		} catch (IllegalAccessException e) {
			err = e;
		} catch (IllegalArgumentException e) {
			err = e;
		} catch (InvocationTargetException e) {
			err = e;
		}
		
		if (SNSConfigManager.DEBUG_MODE && err!=null)
			err.printStackTrace();
		
		// Null when no method matched, when the method returns void, or when the call failed.
		return ret;
	}
}
