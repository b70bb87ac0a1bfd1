package com.evsara.snsutils;

import java.util.HashMap;
import java.util.HashSet;

/**
 * English plurals of nouns for counts other than 1. In a phrase, the last word takes the plural
 * ("super booster" -> "super boosters").
 */
public class EvoEnglishInflector {
	private static final HashMap<String, String> IRREGULAR = new HashMap<String, String>();
	private static final HashSet<String> UNCOUNTABLE = new HashSet<String>();
	static {
		String[] pairs = { "man", "men", "woman", "women", "child", "children", "person", "people",
				"foot", "feet", "tooth", "teeth", "goose", "geese", "mouse", "mice", "ox", "oxen",
				"leaf", "leaves", "loaf", "loaves", "life", "lives", "wife", "wives", "knife", "knives",
				"half", "halves", "shelf", "shelves", "wolf", "wolves", "thief", "thieves", "calf", "calves",
				"elf", "elves", "self", "selves", "hero", "heroes", "potato", "potatoes", "tomato", "tomatoes",
				"echo", "echoes", "cactus", "cacti", "fungus", "fungi" };
		for (int i = 0; i < pairs.length; i += 2) {
			IRREGULAR.put(pairs[i], pairs[i + 1]);
		}
		String[] words = { "sheep", "fish", "deer", "moose", "series", "species", "money", "rice",
				"information", "equipment", "news", "luggage", "furniture", "bison", "salmon", "cash" };
		for (String w : words) {
			UNCOUNTABLE.add(w);
		}
	}

	public static String plural(String word, int count) {
		if (count == 1) {
			return word;
		}
		int start = word.lastIndexOf(' ') + 1;
		String head = word.substring(0, start);
		String last = word.substring(start);
		String lower = last.toLowerCase();
		if (lower.length() == 0 || UNCOUNTABLE.contains(lower)) {
			return word;
		}
		String irregular = IRREGULAR.get(lower);
		if (irregular != null) {
			return head + last.charAt(0) + irregular.substring(1);
		}
		if (lower.endsWith("s") || lower.endsWith("x") || lower.endsWith("z")
				|| lower.endsWith("ch") || lower.endsWith("sh")) {
			return word + "es";
		}
		if (lower.length() > 1 && lower.endsWith("y") && "aeiou".indexOf(lower.charAt(lower.length() - 2)) < 0) {
			return word.substring(0, word.length() - 1) + "ies";
		}
		return word + "s";
	}
}
