/*
 * Stand-in for the service server (<kTopgameServiceRoot> and the bubble <kServiceRoot>): tickets
 * (ticketAdd.php keeps a ticket reply for the asker's uid, ticketGet.php hands the user's tickets
 * over once), cross-promotion prize tasks (prizeTask.php: "create" records the task done, "check"
 * answers status 1 once for a recorded task, else 0) and the bubble level sync (level/sync answers
 * the level list kept in stubs/server/files/levels.json, empty when there is none).
 */
package standin.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Services {
	static final Map<String, List<String>> tickets = new HashMap<String, List<String>>();
	static final Set<String> prizeTasks = new HashSet<String>();

	static void reset() {
		tickets.clear();
		prizeTasks.clear();
	}

	/** The reply, or null when the path is not one of these. */
	static String answer(String name, String path, Map<String, String> p) {
		if (name.equals("ticketAdd.php")) {
			tickets.computeIfAbsent(p.get("uid"), k -> new ArrayList<String>()).add(p.get("gift"));
			return "{\"success\":1}";
		}
		if (name.equals("ticketGet.php")) {
			List<String> list = tickets.remove(p.get("uid"));
			return "{\"tickets\":[" + (list == null ? "" : String.join(",", list)) + "]}";
		}
		if (name.equals("prizeTask.php")) {
			String task = p.get("appID") + "-" + p.get("noticeID") + "-" + p.get("userID");
			if ("create".equals(p.get("action"))) {
				prizeTasks.add(task);
				return "{\"status\":1}";
			}
			return "{\"status\":" + (prizeTasks.remove(task) ? 1 : 0) + "}";
		}
		if (path.endsWith("/level/sync")) {
			String levels = GameServer.file("levels.json");
			return levels == null ? "[]" : levels;
		}
		return null;
	}
}
