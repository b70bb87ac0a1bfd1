/*
 * Calls are parsed from the text and run by reflection against the object
 * SNSGameHelper.getHelper() returns, one at a time in the given order; after each,
 * AppRun.settle(2000) runs before the result and AppRun.describe's view are printed.
 */
package selleren.RoyalCasino;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.evsara.apphelper.SNSGameHelper;

/**
 * The start (README): launches the app under Robolectric with the server stand-in up, prints what
 * shows, then makes the SNSGameHelper calls given in -Dcalls="name(arg,...);name2()" in order, as the
 * engine's scripts would, printing each result. Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		SlotsCasino game = AppRun.launch();
		System.out.println("== SlotsCasino is up ==");
		System.out.print(AppRun.describe(game));
		String calls = System.getProperty("calls", "");
		for (String call : calls.split(";")) {
			call = call.trim();
			if (call.length() == 0) {
				continue;
			}
			int open = call.indexOf('(');
			String name = open < 0 ? call : call.substring(0, open).trim();
			// Arguments lie between the first '(' and the last ')': "pay(3, x)" gives name "pay"
			// and inner "3, x"; a bare "spin" has no arguments.
			String inner = open < 0 ? "" : call.substring(open + 1, call.lastIndexOf(')')).trim();
			// Limit -1 keeps a trailing empty argument, so "f(a,)" passes two.
			String[] args = inner.length() == 0 ? new String[0] : inner.split(",", -1);
			System.out.println("== " + call + " ==");
			Object result = invoke(name, args);
			AppRun.settle(2000);
			System.out.println("result: " + result);
			System.out.print(AppRun.describe(game));
		}
	}

	/**
	 * Takes the first public method with this name and argument count in getMethods order, which
	 * is unspecified, so equal-count overloads may match either.
	 */
	private static Object invoke(String name, String[] args) throws Exception {
		Object helper = SNSGameHelper.getHelper();
		for (Method m : helper.getClass().getMethods()) {
			if (!m.getName().equals(name) || m.getParameterTypes().length != args.length) {
				continue;
			}
			Object[] values = new Object[args.length];
			Class<?>[] types = m.getParameterTypes();
			for (int i = 0; i < args.length; i++) {
				String a = args[i].trim();
				if (types[i] == int.class) {
					values[i] = Integer.parseInt(a);
				} else if (types[i] == long.class) {
					values[i] = Long.parseLong(a);
				} else if (types[i] == double.class) {
					values[i] = Double.parseDouble(a);
				} else if (types[i] == float.class) {
					values[i] = Float.parseFloat(a);
				} else if (types[i] == boolean.class) {
					// Anything but "true", in any case, gives false.
					values[i] = Boolean.parseBoolean(a);
				} else {
					values[i] = a;
				}
			}
			return m.invoke(helper, values);
		}
		throw new IllegalArgumentException("SNSGameHelper has no method " + name + " with " + args.length + " arguments");
	}
}
