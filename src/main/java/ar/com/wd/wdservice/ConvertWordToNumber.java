package ar.com.wd.wdservice;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads a number said in digits or in words, in Spanish or English ("7", "veinte", "twenty five",
 * "treinta y cinco").
 */
public class ConvertWordToNumber {

    /**
     * Keys must be in the form parse looks words up in: the text after
     * NotificationObject.normalize, split on spaces and dashes. A word missing here makes parse
     * throw, unless it is all digits.
     */
    static final Map<String, Long> WORDS = new HashMap<>();

    static {
        String[] es = {"cero", "uno", "dos", "tres", "cuatro", "cinco", "seis", "siete", "ocho", "nueve", "diez",
                "once", "doce", "trece", "catorce", "quince", "dieciseis", "diecisiete", "dieciocho", "diecinueve", "veinte",
                "veintiuno", "veintidos", "veintitres", "veinticuatro", "veinticinco", "veintiseis", "veintisiete",
                "veintiocho", "veintinueve"};
        String[] en = {"zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten",
                "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen", "nineteen"};
        // The array index is the value. The Spanish list covers 0 to 29 and the English one 0 to
        // 19, so English twenty is added by hand below.
        for (int i = 0; i < es.length; i++) WORDS.put(es[i], (long) i);
        for (int i = 0; i < en.length; i++) WORDS.put(en[i], (long) i);
        WORDS.put("un", 1L);
        WORDS.put("una", 1L);
        String[] esTens = {"treinta", "cuarenta", "cincuenta", "sesenta", "setenta", "ochenta", "noventa"};
        String[] enTens = {"thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety"};
        // The tens lists start at thirty: index 0 gives 30 and index 6 gives 90. Twenty is
        // "veinte" in the first list and "twenty" below.
        for (int i = 0; i < esTens.length; i++) WORDS.put(esTens[i], 30L + 10 * i);
        for (int i = 0; i < enTens.length; i++) WORDS.put(enTens[i], 30L + 10 * i);
        WORDS.put("twenty", 20L);
        WORDS.put("cien", 100L);
        WORDS.put("ciento", 100L);
        WORDS.put("hundred", 100L);
    }

    /**
     * @throws NumberFormatException when the text holds no number
     */
    public static long parse(String text) {
        String normal = NotificationObject.normalize(text);
        if (normal == null || normal.isEmpty()) throw new NumberFormatException("no number");
        // Digits alone skip the word table. A run too long for a long makes parseLong throw
        // NumberFormatException.
        if (normal.matches("\\d+")) return Long.parseLong(normal);
        long total = 0;
        boolean found = false;
        for (String word : normal.split("[\\s-]+")) {
            // Connectors add nothing: "treinta y cinco" gives 30 + 5 = 35.
            if (word.equals("y") || word.equals("and")) continue;
            Long value = WORDS.get(word);
            if (value == null) {
                if (!word.matches("\\d+")) throw new NumberFormatException(text);
                value = Long.parseLong(word);
            }
            // A hundred after a number below 100 multiplies it, else it adds. "two hundred five"
            // gives 2 * 100 = 200, then 205, and "ciento veinte" gives 100 + 20 = 120.
            total = value == 100 && total > 0 && total < 100 ? total * 100 : total + value;
            found = true;
        }
        // A text made only of connectors or separators holds no number and throws.
        if (!found) throw new NumberFormatException(text);
        return total;
    }
}
