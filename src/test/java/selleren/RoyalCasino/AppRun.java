package selleren.RoyalCasino;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.server.GameServer;

import com.evsara.apphelper.SplashActivity;
import com.evsara.snsutils.SNSConfigManager;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

/**
 * Does the host's part for the start and the tests: starts the server stand-in, runs the splash
 * screen from its launcher intent to the game activity, and lets the main looper settle. What is
 * printed meanwhile (the engine's and the server's lines) is kept for printed().
 */
public class AppRun {

	public static SplashActivity splash;
	public static SlotsCasino game;
	/** Drives the game activity's lifecycle, as the host would. */
	public static ActivityController<SlotsCasino> controller;

	/**
	 * Holds everything written to System.out. The writer and the readers all lock on it.
	 */
	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private static PrintStream stdout;

	/** What was printed since the last call (the engine's and the server's lines), and forget it. */
	public static String printed() {
		// Read and reset under one lock, so that no byte written in between is lost.
		synchronized (printed) {
			String s = printed.toString();
			printed.reset();
			return s;
		}
	}

	/** What was printed since the last printed() call, kept for later reads. */
	public static String printedSoFar() {
		synchronized (printed) {
			return printed.toString();
		}
	}

	/** Whether the engine got the call (its whole line, e.g. "addGameResourceNative(1, 500)") since the last printed() call. */
	public static boolean engineGot(String call) {
		// The "engine: " start and the newline end make only the whole call match: "f(1, 5)" won't
		// match a line "f(1, 50)".
		return printedSoFar().contains("engine: " + call + "\n");
	}

	/** How often the part stands in the text. */
	public static int count(String text, String part) {
		// Pattern.quote takes the part literally. The -1 limit keeps trailing empty pieces, so
		// "a,b," with "," gives 3 pieces and a count of 2.
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	/** The requests the server stand-in kept (host + path, then the parameters) that start with the given text. */
	public static List<String> requests(String start) {
		List<String> found = new ArrayList<String>();
		// The scan holds GameServer.class's lock; the returned list is a copy.
		synchronized (GameServer.class) {
			for (String r : GameServer.received) {
				if (r.startsWith(start)) {
					found.add(r);
				}
			}
		}
		return found;
	}

	/** What the Facebook service keeps under the id (a post or an app request), read through the Graph, or null. */
	public static JSONObject facebookKept(String id) {
		final JSONObject[] got = new JSONObject[1];
		new Request(Session.getActiveSession(), id, null, null, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				got[0] = response.getGraphObject() == null ? null : response.getGraphObject().getInnerJSONObject();
			}
		}).executeAsync();
		// Runs the looper so the callback has run before got[0] is read; it stays null without a
		// graph object.
		settle(0);
		return got[0];
	}

	/** Where the app keeps the Facebook user's picture. */
	public static String fbIcon(String uid) {
		return SNSConfigManager.getConfigManager().getItemImagePath() + "/fbicon/" + uid;
	}

	/** The file's text (UTF-8). */
	public static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** Clears the servers' and the app's state, so that a run starts as on a new device. */
	public static void reset() throws Exception {
		// System.out is wrapped only once; stdout keeps the real stream, and every byte goes both
		// to the buffer and to it.
		if (stdout == null) {
			stdout = System.out;
			System.setOut(new PrintStream(new OutputStream() {
				@Override
				public void write(int b) {
					synchronized (printed) {
						printed.write(b);
					}
					stdout.write(b);
				}
			}, true));
		}
		GameServer.start();
		GameServer.reset();
		com.facebook.StandInAccount.reset();
		newProcess();
		// Drops whatever was printed before this reset.
		printed();
	}

	/** Clears the app's singletons and static state, as a new process of the app would start without them. */
	public static void newProcess() throws Exception {
		// Scans the compiled classes under target/classes/com; nested classes (with '$') are
		// skipped.
		Path classes = Paths.get("target/classes");
		try (Stream<Path> files = Files.walk(classes.resolve("com"))) {
			for (Path p : (Iterable<Path>) files::iterator) {
				String name = classes.relativize(p).toString();
				if (name.endsWith(".class") && !name.contains("$")) {
					clearSingletons(Class.forName(name.replace('/', '.').replace(".class", "")));
				}
			}
		}
		set("com.evsara.snsutils.SNSLoadItemsRequest", "stopLoading", false);
		set("com.evsara.snsutils.SNSKochavaHelper", "isInitialized", false);
		set("com.evsara.snsutils.SNSPromotionViewController", "_promotionNoticeList", new org.json.JSONArray());
		set("com.evsara.snsutils.SNSPromotionViewController", "_promotionNewNoticeCount", 0);
		set("com.evsara.snsutils.SNSPromotionViewController", "_promotionCurrentNoticeIndex", 0);
		set("com.evsara.snsutils.SNSPromotionViewController", "noticeInfo", null);
	}

	private static void set(String cls, String field, Object value) throws Exception {
		Field f = Class.forName(cls).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Drops the class's singleton (and the game activity), as a new process would start without them. */
	private static void clearSingletons(Class<?> c) throws Exception {
		for (Field f : c.getDeclaredFields()) {
			int mod = f.getModifiers();
			// Only static, non-final fields whose type is the class itself or a subtype are
			// cleared, e.g. a helper's own instance.
			if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && c.isAssignableFrom(f.getType())) {
				f.setAccessible(true);
				f.set(null, null);
			}
		}
	}

	/** Runs the main looper, its delayed posts within the given time, and the replies that arrive meanwhile. */
	public static void settle(long millis) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// One 100 ms step per 100 ms asked, plus one: settle(1000) moves the clock 1100 ms,
		// settle(0) 100 ms. The 20 ms sleep gives other threads real time to post their replies.
		for (long t = 0; t <= millis; t += 100) {
			looper.idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
		// Runs what the last step posted without moving the clock further.
		looper.idle();
	}

	/** Lets the app run until the condition holds (downloads run on threads of their own), or 20 s of its time
	 * (and up to 20 s more of real time). */
	public static void settleUntil(BooleanSupplier done) {
		// The first 100 rounds run settle(100), 200 ms each: 20 s of app time. The other 200
		// rounds sleep 100 ms each: 20 s of real time.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			if (i < 100) {
				settle(100);
				continue;
			}
			// on a busy machine the threads may want more real time: up to 20 s more, the app's clock kept
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** The user leaves the game (the home key): onPause, onStop. */
	public static void leave() {
		// The 2000 ms settle lets what onPause and onStop posted run.
		controller.pause().stop();
		settle(2000);
	}

	/** The user comes back to the game after the given time away: onRestart, onStart, onResume. */
	public static void comeBack(long awayMillis) {
		settle(awayMillis);
		// restart() runs onStart too
		controller.restart().resume();
		settle(3000);
	}

	/** The launch: the splash from its launcher intent, past its 3 s delay and the status check, to the game activity. */
	public static SlotsCasino launch() throws Exception {
		return launch(null);
	}

	/** The launch from a link into the app (the launcher intent with data). */
	public static SlotsCasino launch(Uri data) throws Exception {
		reset();
		return start(data);
	}

	/**
	 * The app started again on the same device: the game activity, if any, is taken down from the state
	 * it is in (none of its lifecycle runs if controller was set to null: a killed process), and a new
	 * process starts from the launcher; the servers and the app's files and preferences keep their data,
	 * and what was printed is kept for printed().
	 */
	public static SlotsCasino relaunch() throws Exception {
		if (controller != null) {
			// close() takes the activity down from whatever state it is in.
			controller.close();
		}
		newProcess();
		return start(null);
	}

	private static SlotsCasino start(Uri data) throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setData(data);
		splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		Intent next = null;
		// Up to 100 rounds of settle(500), 600 ms each: 60 s of app time for the splash to start
		// the next activity.
		for (int i = 0; i < 100 && next == null; i++) {
			settle(500);
			next = shadowOf(splash).getNextStartedActivity();
		}
		if (next == null) {
			throw new IllegalStateException("the splash started no activity");
		}
		// Built from the intent the splash started, so that its extras reach the game activity.
		controller = Robolectric.buildActivity(SlotsCasino.class, next).setup();
		game = controller.get();
		settle(3000);
		return game;
	}

	/** What shows: the view tree with its texts, the dialogs and the last toast. */
	public static String describe(Activity act) {
		StringBuilder sb = new StringBuilder();
		describe(act.getWindow().getDecorView(), 0, sb);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				sb.append("dialog:\n");
				describe(d.getWindow().getDecorView(), 1, sb);
			}
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			sb.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		return sb.toString();
	}

	private static void describe(View v, int depth, StringBuilder sb) {
		// An invisible or gone view is left out, together with all its children.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		for (int i = 0; i < depth; i++) {
			sb.append("  ");
		}
		sb.append(v.getClass().getSimpleName());
		if (v.getId() != View.NO_ID && v.getId() > 0x7f000000) {
			sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(" \"").append(((TextView) v).getText()).append('"');
		}
		sb.append('\n');
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				describe(g.getChildAt(i), depth + 1, sb);
			}
		}
	}
}
