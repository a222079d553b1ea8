package com.mivilor.client.facetones.matcher;

import com.mivilor.client.facetones.SocialNetworkData;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Splits names into first, middle and last name tokens and gives each token a sound-alike
 * (Soundex) code, so that "Jon Smyth" and "John Smith" get the same codes.
 */
public class ContactMatcher {

	private static final int INDEX_FIRST = 0;
	private static final int INDEX_MIDDLE = 1;
	private static final int INDEX_LAST = 2;

	/**
	 * Soundex digit for each letter a..z; '0' for vowels and y (they separate equal digits),
	 * '-' for h and w (they do not).
	 */
	private static final String SOUNDEX_DIGITS = "0123012-02245501262301-202";

	public static void tokenizeContact(Contact contact) {
		contact.nameTokens = tokenize(contact.name, contact.middlename, contact.surname);
	}

	public static void tokenizeFriend(SocialNetworkData friend) {
		friend.nameTokens = tokenize(friend.getFirstName(), friend.getMiddleName(), friend.getLastName());
	}

	public static void calculateSoundex(Contact contact) {
		if (contact.nameTokens == null) {
			tokenizeContact(contact);
		}
		contact.soudnexName = soundex(contact.nameTokens[INDEX_FIRST]);
		contact.soudnexMiddleName = soundex(contact.nameTokens[INDEX_MIDDLE]);
		contact.soudnexLastName = soundex(contact.nameTokens[INDEX_LAST]);
	}

	public static void calculateSoundex(SocialNetworkData friend) {
		if (friend.nameTokens == null) {
			tokenizeFriend(friend);
		}
		friend.soudnexName = soundex(friend.nameTokens[INDEX_FIRST]);
		friend.soudnexMiddleName = soundex(friend.nameTokens[INDEX_MIDDLE]);
		friend.soudnexLastName = soundex(friend.nameTokens[INDEX_LAST]);
	}

	/**
	 * The words of all three parts, in order, give the tokens: the first word is the first name,
	 * the last word (of two or more) the last name, the second word (of three or more) the middle
	 * name. "Anna Maria" + "" + "de Souza" gives {"anna", "maria", "souza"}.
	 */
	static String[] tokenize(String first, String middle, String last) {
		ArrayList<String> words = new ArrayList<String>();
		for (String part : new String[] {first, middle, last}) {
			if (part != null) {
				for (String word : part.trim().split("\\s+")) {
					String token = normalize(word);
					if (token.length() > 0) {
						words.add(token);
					}
				}
			}
		}
		String[] tokens = new String[] {"", "", ""};
		if (words.size() > 0) {
			tokens[INDEX_FIRST] = words.get(0);
		}
		if (words.size() > 1) {
			tokens[INDEX_LAST] = words.get(words.size() - 1);
		}
		if (words.size() > 2) {
			tokens[INDEX_MIDDLE] = words.get(1);
		}
		return tokens;
	}

	/**
	 * Lower case letters only, accents dropped: "Zoë-Ann" gives "zoeann".
	 */
	static String normalize(String word) {
		String plain = Normalizer.normalize(word, Normalizer.Form.NFD).toLowerCase(Locale.US);
		StringBuilder letters = new StringBuilder(plain.length());
		for (int i = 0; i < plain.length(); i++) {
			char c = plain.charAt(i);
			if (Character.isLetter(c)) {
				letters.append(c);
			}
		}
		return letters.toString();
	}

	/**
	 * The Soundex code of a token as a number: the first letter (a = 1 .. z = 26) times 1000 plus
	 * the three digits, so "robert" (R163) gives 18163. An empty token, or one starting with a
	 * letter of another script, gives 0 (no code).
	 */
	static int soundex(String token) {
		if (token == null || token.length() == 0) {
			return 0;
		}
		char first = token.charAt(0);
		if (first < 'a' || first > 'z') {
			return 0;
		}
		int code = (first - 'a' + 1) * 1000;
		int digits = 0;
		char previous = SOUNDEX_DIGITS.charAt(first - 'a');
		for (int i = 1; i < token.length() && digits < 3; i++) {
			char c = token.charAt(i);
			if (c < 'a' || c > 'z') {
				continue;
			}
			char digit = SOUNDEX_DIGITS.charAt(c - 'a');
			if (digit == '-') {
				continue;
			}
			if (digit != '0' && digit != previous) {
				code += (digit - '0') * (digits == 0 ? 100 : digits == 1 ? 10 : 1);
				digits++;
			}
			previous = digit;
		}
		return code;
	}
}
