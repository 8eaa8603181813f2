/*
 * Spots Spanish or English profanity in text and supplies a canned reply in the matching language.
 * isBadWord matches stored stems at word starts, and getRespInsulto picks one of ten replies from
 * the current second.
 */
package ar.com.wd.wdservice;

import java.util.ArrayList;
import java.util.Arrays;

class badWords {

	/**
	 * Entries are lowercase stems rather than whole words, so inflected forms match. A leading
	 * space in an entry is removed before matching.
	 */
	private static String[] bad_es = {"puta", "concha", "bolud", "pelotud", "carajo" , "culo", "orto", "imbecil", "idiota", "estupid", "se la come",
			 "imbécil", "tonto", "tonta" , "forro", "forra", "garompa", "verga", "puto", "tarad", " pija", "tuje", "chupa" , "huevo", "mierda", "cagada", "sorete", "pedo", "cagar" , "cago"};
	/**
	 * The lists are built once when the class loads and are shared by every call.
	 */
	private static ArrayList< String > list_es = new  ArrayList<String> (Arrays.asList(bad_es));
	public static final String[] respInsulto_es = {"igualmente para todos tus parientes", "que te recontra", "por favor sin insultos", "malas palabras no", "aprendé a hablar", "cuidado con lo que decís", "lavate la boca", "así no", "cuidado, te vas a lastimar", "ojo con esa boca"};

	private static String[]  bad_en = {"boogers",  "snot",  "shucks",  "argh",   "shit" ,  "piss",  "fuck",  "cunt",  "cocksucker",  "motherfucker",  "tits"};
	private static ArrayList< String > list_en = new  ArrayList<String> (Arrays.asList(bad_en));
	public static final String[] respInsulto_en = {"equally for all your relatives", "more respect please", "please without insults", "no bad words", "you must learn to talk", "careful, what are you saying?", "must wash your mouth", "not that way", "care, you are going to hurt", "careful with that mouth"};

	/**
	 * Only the codes es and en are recognised here; any other language, or null text, returns
	 * false.
	 */
	public static boolean isBadWord(String language, String text){
		ArrayList< String > list = null;

		 if(language != null && language.equals("es"))
			 list = list_es;
		 else if(language != null && language.equals("en"))
			 list = list_en;
		if(list != null && text != null) {
			// An entry matches, case-insensitively, at the start of a word: a stem such as "bolud"
			// matches "boludo", and the multi-word "se la come" matches too.
			String words = " " + text.toLowerCase().replaceAll("\\s", " ");
			for (String t : list) {
				// Example: "Sos un Boludo" becomes " sos un boludo", which contains " bolud", so
				// the result is true; "abolud" would not match, because the stem must follow a
				// space.
				if(words.contains(" " + t.trim())) return true;
			}
		}
		return false;
	}

	public static String getRespInsulto(String language) {
		String[] insultos = null;
		// Unlike isBadWord, this also accepts the three-letter codes spa and eng. An unknown or
		// null language yields the empty string.
		if(language != null && language.equals("es"))
			insultos = respInsulto_es;
		else if(language != null && language.equals("spa"))
			insultos = respInsulto_es;
		else if(language != null && language.equals("en"))
			insultos = respInsulto_en;
		else if(language != null && language.equals("eng"))
			insultos = respInsulto_en;
		// The index is the Unix time in seconds modulo the array size. At 12347 seconds with ten
		// replies, the index is 7.
		return insultos!=null? insultos[(int) (System.currentTimeMillis()/1000 % insultos.length)]:"";
	}

}
