/*
 * Compares names by sound and spelling. normalize strips diacritics, lowercases and trims;
 * codeWord turns one word into a phonetic key through regex rules; code joins word keys after
 * dropping connector words; and LD is the Levenshtein distance behind nameDistance. An instance
 * holds a reference name and its key, and successive calc calls report whether each candidate is
 * the closest accepted so far, keeping the best distances in oldDistance and oldDistanceCoded.
 */
package ar.com.wd.wdservice;

import java.text.Normalizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class NameCoder {

	final static String[] startCodes = {
		"\\Aw?[uh]?([aeiou])"
	};

	/**
	 * Rules are tried in order and the first match at the current position wins, appending its
	 * replacement; for example, y before a vowel becomes s by the first rule before the lone-y
	 * rule can drop it, and vowels, h and w are dropped.
	 */
	final static String[][] loopCodes = {
		{"\\A(c[ei\u00E9\u00ED]|z|ll|sh|ch|sch|cc|y[aeiou\u00E1\u00E9\u00ED\u00F3\u00FA]|ps|bs|x|j|g[ei\u00E9\u00ED])", "s"},
		{"\\A([aeiouhw\u00E1\u00E9\u00ED\u00F3\u00FA\u00FC]+)", ""},
		{"\\A(y)", ""},
		{"\\A(\u00F1|gn)", "n"},
		{"\\A([dpc]t)", "t"},
		{"\\A(c[aou\u00E1\u00F3\u00FA]|ck|q)", "k"},
		{"\\A(v)", "b"}
	};
	
	final static Pattern[] starters = new Pattern[startCodes.length];
	final static Pattern[] loopers = new Pattern[loopCodes.length];
	
	static {
		for (int i = 0; i < starters.length; i++) {
			starters[i] = Pattern.compile(startCodes[i]);
		}
		
		for (int i = 0; i < loopers.length; i++) {
			loopers[i] = Pattern.compile(loopCodes[i][0]);
		}
	}
	
	/**
	 * Example: for "hola" the start rule keeps "o", the vowel rule then skips it, "l" has no rule
	 * and is copied, and "a" is dropped, giving "ol"; an empty word gives an empty key, and null
	 * throws.
	 */
	public static String codeWord(String leWord) {
	
		String lastWord = null;
		int pos = 0;
		boolean found;
		int wordLen = (leWord = leWord.toLowerCase()).length();
		StringBuilder sb = new StringBuilder(wordLen);
		
		for (int i = 0; i < starters.length; i++) {

			Matcher m = starters[i].matcher(leWord);
			if (m.lookingAt()) {
				// pos lands on the kept vowel itself, so the loop's vowel rule consumes it without
				// appending it twice.
				pos = m.end(1) - 1;
				sb.append(m.group(1));
				break;
			}
		}
		
		while (pos < wordLen) {
			lastWord = leWord.substring(pos,wordLen);
		
			found = false;
		
			for (int i = 0; i < loopers.length ; i++) {					
				Matcher m = loopers[i].matcher(lastWord);
				if (m.lookingAt()) {
					// Together with the pos++ below, this moves past the whole match.
					pos += m.end(1) - 1;
					sb.append(loopCodes[i][1]);
					found = true;
					break;
				}	
			}

			if (!found) {
				// keep the letter once, skipping its repetitions
				char next = leWord.charAt(pos);
				sb.append(next);
				while (pos + 1 < wordLen && next == leWord.charAt(pos + 1)) pos++;
			}
			
			pos++;
		}
		
		// A final d becomes t by overwriting the last key character, which is that d copied by the
		// fallback branch; for example, "david" gives dbd and then dbt.
		if (wordLen > 0 && leWord.charAt(wordLen-1) == 'd') {
			sb.setCharAt(sb.length()-1,'t');
		}
		
		return sb.toString();
	}//codeWord

	public static String[] codeSentence(String sentence) {

		// Punctuation runs and whitespace become single spaces; the split then drops
		// single-character words and the connectors de, del, de la, de los and de las between
		// words, so "juan de la cruz" yields keys for juan and cruz.
		sentence = sentence.replaceAll("\\p{Punct}+\\s*|\\s+", " ").toLowerCase().trim();
		
		String[] words = sentence.split("\\s+(?:.\\s+)?(?:(?:de(?:\\s+los|\\s+la|\\s+las)?|del)\\s+)?");

		for(int i=0;i<words.length;i++) {
			words[i] = codeWord(words[i]);
		}	
		
		return words;
	}
	
	public static String code(String sentence) {

		sentence = sentence.replaceAll("\\p{Punct}+\\s*|\\s+", " ").toLowerCase().trim();
		
		String[] words = sentence.split("\\s+(?:.\\s+)?(?:(?:de(?:\\s+los|\\s+la|\\s+las)?|del)\\s+)?");
		
		String newSentence = "";
		for(int i=0;i<words.length;i++) {
			// Keys are joined without separators, so nameDistance over two code results compares
			// one word each and reduces to LD.
			newSentence = newSentence+codeWord(words[i]);
		}	
		
		return newSentence;
	}
	
	/**
	 * Sums, for each word of name1, its smallest LD to any word of name2, so it is not symmetric:
	 * "jose luis" against "luis" gives 4 + 0 = 4, while "luis" against "jose luis" gives 0.
	 */
	static int nameDistance(String name1,String name2) {
		
		String[] words1 = name1.toLowerCase().split(" "); 
		String[] words2 = name2.toLowerCase().split(" ");

		int minDistance = 0;
		for(int i=0;i<words1.length;i++) {
			int minDistanceFound = Integer.MAX_VALUE;
			for(int j=0;j<words2.length;j++) {
				minDistanceFound = Math.min(minDistanceFound, LD(words1[i], words2[j]));
			}
			minDistance = minDistance + minDistanceFound;
		}
		
		return minDistance;
	}
	
	static int nameCodeDistance(String name1,String name2) {
		return nameDistance(code(name1),code(name2));
	}
	
	/**
	 * Levenshtein distance with unit costs over a full table; for example, "casa" and "cosa" give
	 * 1.
	 */
	public static int LD (String s, String t) {
		
		int len_s = s.length();
		int len_t = t.length();
		int cost;  
		
		if (len_s == 0) return len_t;
		if (len_t == 0) return len_s;
		
		int[][] d = new int[len_s + 1][len_t + 1];  
		
		for (int i = 0; i <= len_s; i++) {     
			d[i][0] = i;
		}
		
		for (int j = 1; j <= len_t; j++) {     
			d[0][j] = j; 
		}
		
		for (int i = 1; i <= len_s; i++) {  
			
			final char s_i = s.charAt(i - 1); 
			
			for (int j = 1; j <= len_t; j++) {
				
				cost = (t.charAt(j - 1) == s_i) ? 0 : 1;  
				
				d[i][j] = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1] + cost);
				
			}
		}
		
		return d[len_s][len_t];
	}

	/**
	 * The best accepted distances start at 100; distance, distanceCoded and isEqual hold the
	 * latest calc result whether or not it was accepted.
	 */
	int oldDistance = 100, oldDistanceCoded = 100, distance = 100, distanceCoded = 100;
	
	String str = null, strCoded = null;
	
	boolean isEqual = false;

	public static Pattern patternNormalize = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
	
	static public NameCoder getInstance(String name) {
		NameCoder cn = new NameCoder();
		cn.str = normalize(name);
		cn.strCoded = code(cn.str);
		cn.oldDistance = 100;
		cn.oldDistanceCoded = 100;	
		cn.distance = 100;
		cn.distanceCoded = 100;
		
		return cn;
	}
	
	/**
	 * Accepts a candidate whose coded distance is lower, or equal with a lower raw distance, or
	 * equal on both with identical keys, but only if the keys match or the coded distance is under
	 * 3 and the raw one at most 3; for example, "perez" and "peres" both code to prs, giving coded
	 * 0 and raw 1, so it is accepted.
	 */
	public boolean calc(String value) {

		boolean added = false;
		String coded2;
		final String patternForSpaces = " ";

		value = normalize(value);
		coded2 = code(value);

		// Spaces are removed first, so the raw distance is the LD of the two whole names.
		distance = nameDistance(str.replaceAll(patternForSpaces, ""), value.replaceAll(patternForSpaces, ""));
		
		distanceCoded = nameDistance(strCoded, coded2);
		
		isEqual = strCoded.equalsIgnoreCase(coded2);
	
		if (
			 (   distanceCoded < oldDistanceCoded 
			  || (distanceCoded == oldDistanceCoded && distance < oldDistance) 
			  || (distanceCoded == oldDistanceCoded && distance == oldDistance && isEqual)
			 )
			 && !(
				   (distanceCoded >= 3 || distance > 3)
				   && !isEqual
			     )
		   ) {
			added = true;
			oldDistance = distance;
			oldDistanceCoded = distanceCoded;
		}

		return added;
	}
	
	static public String normalizeString(String string) {
		if(string==null) return string;
		
    	// NFD splits accented letters into a base letter and a combining mark, which the pattern
    	// removes, so José becomes Jose; names passed through normalize therefore never reach the
    	// accented alternatives in loopCodes.
    	String normalize = Normalizer.normalize(string,Normalizer.Form.NFD);
    	normalize = patternNormalize.matcher(normalize).replaceAll("");
    	
    	return normalize;
	}
	
	static public String normalize(String string) {
		if (string == null) {
			return string;
		}
		string = normalizeString(string).toLowerCase().trim();
		return string;
	}
	
}//class NameCoder
