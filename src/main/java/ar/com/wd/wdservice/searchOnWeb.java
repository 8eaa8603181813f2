/*
 * Fetches a web search results page over HTTP and scrapes a short plain-text answer out of its
 * HTML by matching fixed markup fragments. search builds the query URL, getUrl downloads the page
 * into a buffer, and extractResult tries ordered chains of start, middle and end markers through
 * extractData. When those fail, it falls back to label:value lists read by extractGoogleAnswer and
 * extractGoogleItem. Every piece that extractData captures goes through html2Text and
 * unescapeJavaString before it is appended. The extract methods return the offset just past a
 * match, or -1, and callers pass that offset back as the next search start, so a chain reads the
 * page in order.
 */
package ar.com.wd.wdservice;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Keeps no per-instance state: each method works only on its arguments, writes text into a
 * StringBuffer the caller supplies, and reports progress or status through its int result.
 */
public class searchOnWeb {

    public static final String TAG = "searchOnWeb";
    public static final boolean DEBUGGABLE = false;
    public static final String WD_URL = "http://www.sample-host.example/android.asp";
    /**
     * The value is in milliseconds, the unit HttpURLConnection timeouts take, so each timeout
     * below is 5000 ms.
     */
    public static final int ONE_SECOND = 1000;
    public static final int CONN_TIMMEOUT = ONE_SECOND * 5; //  5 segundos
    public static final int READ_TIMMEOUT = ONE_SECOND * 5; //  5 segundos

    public String unescapeJavaString(String st) {
        StringBuilder sb = new StringBuilder(st.length());
        for (int i = 0; i < st.length(); i++) {
            char ch = st.charAt(i);
            if (ch == '\\') {
                char nextChar = (i == st.length() - 1) ? '\\' : st.charAt(i + 1);

                // An octal escape takes one to three digits 0-7 and stops at the first non-octal
                // character; i ends on the last digit, so the loop's increment moves past it.
                if (nextChar >= '0' && nextChar <= '7') {
                    String octStr = "" + nextChar;
                    i++;
                    if ((i < st.length() - 1) && st.charAt(i + 1) >= '0' && st.charAt(i + 1) <= '7') {
                        octStr += st.charAt(i + 1);
                        i++;
                        if ((i < st.length() - 1) && st.charAt(i + 1) >= '0' && st.charAt(i + 1) <= '7') {
                            octStr += st.charAt(i + 1);
                            i++;
                        }
                    }
                    // The largest possible value is "777", which is 511, so the cast to char never
                    // truncates.
                    sb.append((char) Integer.parseInt(octStr, 8));
                    continue;
                }
                switch (nextChar) {
                    case '\\':
                        ch = '\\';
                        break;
                    case 'b':
                        ch = '\b';
                        break;
                    case 'f':
                        ch = '\f';
                        break;
                    case 'n':
                        ch = '\n';
                        break;
                    case 'r':
                        ch = '\r';
                        break;
                    case 'x':
                        // Reads exactly two hex digits, at i+2 and i+3, and leaves i on the last
                        // of them, so the loop's i++ moves past the escape. Without them the text
                        // is kept as written.
                        if (i >= st.length() - 3 || !st.substring(i + 2, i + 4).matches("[0-9a-fA-F]{2}")) {
                            sb.append(ch);
                            continue;
                        }
                        String code = "" + st.charAt(i + 2);
                        i += 3;
                        code += st.charAt(i);
                        char hexChar = (char) Integer.parseInt(code, 16);
                        sb.append(hexChar); // hex Number
                        continue;
                    case 't':
                        ch = '\t';
                        break;
                    case 'u':
                        // This needs four hex digits at i+2 to i+5, and i is left on the last of
                        // them. The code point is at most FFFF, so Character.toChars yields a
                        // single char.
                        if (i < st.length() - 5 && st.substring(i + 2, i + 6).matches("[0-9a-fA-F]{4}")) {
                            char[] chars;
                            String ucode = "" + st.charAt(i + 2);
                            ucode += st.charAt(i + 3);
                            ucode += st.charAt(i + 4);
                            i += 5;
                            ucode += st.charAt(i);
                            int codePoint = Integer.parseInt(ucode, 16);
                            chars = Character.toChars(codePoint);
                            for (char usChar : chars) {
                                sb.append(usChar); // hex Number
                            }
                            continue;
                        } else {
                            // without four hex digits the text is kept as written
                            sb.append(ch);
                            ch = 'u';
                        }
                        break;
                    case '\"':
                        ch = '\"';
                        break;
                    case '\'':
                        ch = '\'';
                        break;
                    default:
                        // an unknown escape is kept as written, backslash and letter
                        sb.append(ch);
                        continue;
                }
                // Skips the escape letter, so only the replacement held in ch is appended below.
                i++;
            }
            sb.append(ch);
        }
        // The trim also removes whitespace that escapes produced at either end, such as a leading
        // "\n".
        return sb.toString().trim();
    }



    /**
     * Runs the same search with no middle marker, so the text runs from just after tagIni up to
     * tagEnd.
     */
    public int extractData(String tagIni, String tagEnd, String strHtml, int ix, StringBuffer strBuff) {
        return extractData(tagIni,null, tagEnd, strHtml, ix,  strBuff);
    }
    /**
     * Finds the first tag1st at or after ix, optionally skips past the next tagSize after it, and
     * captures the text up to the next tagEnd. The capture is cleaned and appended to strBuff,
     * after a space if the buffer already holds text. The method returns the offset just past
     * tagEnd, or -1. For "<b>hi</b>" with markers "<b>" and "</b>" from 0, the text runs from 3 to
     * 5, "hi" is appended, and 9 is returned.
     */
    public int extractData(String tag1st, String tagSize, String tagEnd, String strHtml, int ix, StringBuffer strBuff) {
        String strExtract;
        int ixEnd = -1;
        int ixRet = -1;
        int ixStart = ix;
        do  {
            // Each pass resumes after the previous tag1st. A match whose tagSize or tagEnd is
            // missing is therefore skipped in favour of the next tag1st.
            ixStart = strHtml.indexOf(tag1st,  ixStart);
            if (ixStart >= 0) {
                ixStart += tag1st.length();
                if (tagSize != null) {
                    int ix0 = ixStart;
                    ix0 = strHtml.indexOf(tagSize, ix0);
                    if (ix0 >= 0)
                        ix0 += tagSize.length();
                    else continue;
                    // the text starts after the second tag
                    ixStart = ix0;
                    ixEnd = strHtml.indexOf(tagEnd, ix0);
                } else
                    ixEnd = strHtml.indexOf(tagEnd, ixStart);
                if (ixEnd >= 0) {
                    strExtract = strHtml.substring(ixStart, ixEnd);
                    strExtract = html2Text(strExtract);
                    if (strExtract != null)
                        strExtract = unescapeJavaString(strExtract);
                    // A capture that cleans down to nothing sets ixStart to -1. That stops the
                    // loop and makes the call return -1 instead of trying later matches.
                    if (strExtract == null || strExtract.length() <= 0) {
                        ixStart = -1;
                        continue;
                    }
                    if (strBuff.length() > 0) strBuff.append(" ");
                    strBuff.append(strExtract);
                    // A non-negative ixRet ends the loop, so each call appends at most one
                    // capture.
                    ixRet = ixEnd + tagEnd.length();
                }
            }
        } while (ixStart  != -1 && ixRet == -1);
        return ixRet;
    }
    /**
     * Collects consecutive label:value items, starting each search where the previous item's block
     * ended. Returns the end of the last item found, or -1 when the first call finds none.
     */
    public int extractGoogleAnswer(int ix, String strHtml, StringBuffer strBuff) {
        int ixItem;
        int ixFin = -1;
        do {
            // ixFin stays -1 until an item succeeds, so the first call starts at ix.
            ixItem = extractGoogleItem(ixFin > 0 ? ixFin : ix, strHtml, strBuff);
            if (ixItem > 0) ixFin = ixItem;
        } while (ixItem > 0);
        return ixFin;
    }
    /**
     * Reads one item: the label text before an "eTVOZd" span, then a value from the first of
     * several span patterns that ends at or before the closing div run. It appends "\nlabel:value"
     * only when such a value exists. Either way it returns the offset of that closing div run, so
     * the caller continues after the item.
     */
    public int extractGoogleItem(int ix, String strHtml, StringBuffer strBuff) {
        int ixStart;
        StringBuffer sbIni = new StringBuffer();
        StringBuffer sbFin = new StringBuffer();
        ixStart = strHtml.indexOf("<span class=\"w8qArf\">", ix);
        if (ixStart < 0) return -1;
        int ixLbl = extractData("<span class=\"w8qArf\">", null, "<span class=\"eTVOZd\">", strHtml, ixStart, sbIni);
        if (ixLbl < 0) return -1;
        // Values found after this point belong to a later item, so each fallback below is tried,
        // in a new buffer, until one ends before it.
        int ixEnd = strHtml.indexOf("</div></div></div></div>", ixLbl);// posible fin
        int ixText = extractData("<span class=\"LrzXr\">", "</span>", strHtml, ixLbl, sbFin);
        if (ixText == -1 || ixText > ixEnd)
            ixText = extractData("<span class=\"JjSWRd\">", "<span>", "</span></span>", strHtml, ixLbl, sbFin = new StringBuffer());
        if (ixText == -1 || ixText > ixEnd)
            ixText = extractData("<span class=\"LrzXr zdqRlf kno-fv\">", "\">", "</span>", strHtml, ixLbl, sbFin = new StringBuffer());
        if (ixText == -1 || ixText > ixEnd)
            ixText = extractData("<span class=\"LrzXr kno-fv wHYlTd z8gr9e\">", "</span>", strHtml, ixLbl, sbFin = new StringBuffer());
        if (ixText == -1 || ixText > ixEnd)
            ixText = extractData("<span class=\"Eq0J8 LrzXr kno-fv\">", "</span>", strHtml, ixLbl, sbFin = new StringBuffer());
        if (ixText == -1 || ixText > ixEnd)
            ixText = extractData("<span class=\"LrzXr zdqRlf kno-fv\">", "<span>", "</span></span>", strHtml, ixLbl, sbFin = new StringBuffer());
        // An item is written only when some pattern gave an offset no later than ixEnd.
        if ((ixText > 0 && ixEnd < ixText) || ixText < 0)
            ixStart = ixEnd;
        else {
            strBuff.append("\n"+html2Text(sbIni.toString()) + ":"+html2Text(sbFin.toString()));
            ixStart = ixEnd;
        }
        return ixStart;
    }
    /**
     * Sends a GET to strUrl followed by strFind, URL-encoded as UTF-8, and on status 200 appends
     * the body to buffer. Lines are joined without their line breaks, so the page arrives as one
     * long line. Returns the HTTP status, or 0 when the request fails before a status is read.
     */
    public int getUrl(String strUrl, String strFind, StringBuffer buffer) {
        int cResp = 0;
        HttpURLConnection urlConnection = null;
        String charset = "UTF-8";
        try {
            // Spaces become '+' and reserved characters become %XX, so "a b&c" is sent as
            // "a+b%26c".
            String urlParameters = URLEncoder.encode(strFind, charset);
            URL url = new URL(strUrl+urlParameters);
            urlConnection = (HttpURLConnection)url.openConnection();
            // Connection Timeout
            urlConnection.setConnectTimeout( CONN_TIMMEOUT);
            // Read Timeout
            urlConnection.setReadTimeout(READ_TIMMEOUT);
            urlConnection.setDoInput( true );
            urlConnection.setAllowUserInteraction( false );
            urlConnection.setUseCaches(false);
            urlConnection.setDefaultUseCaches(false);
            // Redirects are not followed, so a 3xx status is returned as is and its body is not
            // read.
            urlConnection.setInstanceFollowRedirects( false );
            urlConnection.setRequestProperty( "Connection", "close" );
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty(   "User-Agent",
                    "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/101.0.0.0 Safari/537.36");
            urlConnection.connect();
            cResp = urlConnection.getResponseCode();
            if (cResp == HttpURLConnection.HTTP_OK) {
                // InputStreamReader without a charset decodes with the platform default, not with
                // the charset used for the query.
                BufferedReader reader = new BufferedReader(new
                        InputStreamReader( urlConnection.getInputStream())  );
                String redLine;
                while ((redLine = reader.readLine()) != null) {
                    buffer.append(redLine);
                }
                reader.close();
            }
        }
        catch(Exception ex) {
            // the status read so far is returned
        }
        finally {
            // Runs on success and on failure alike, so the connection is released either way.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return cResp;
    }
    /**
     * Builds a results-page URL for palabra with language and country filters and, on status 200,
     * writes the scraped answer into textoFinal. Null arguments fall back to a fixed server and to
     * the default Locale's language and country. Returns the status from getUrl, which is 0 for a
     * failed request.
     */
    public int search(String searchServer,String palabra, String langCod, String countryCod, StringBuffer textoFinal) {
        int cRet = 0;
        StringBuffer buffStr = new StringBuffer();
        if (searchServer == null) searchServer = "https://www.google.com";
        if (langCod == null) langCod = Locale.getDefault().getLanguage();
        if (countryCod == null) countryCod = Locale.getDefault().getCountry();
        // With langCod "es" and countryCod "AR", the parameters end as
        // "&hl=es&gl=ar&tbs=lr:lang_1es,ctr:countryAR&q=", and getUrl appends the encoded word.
        String baseGoogle = searchServer + "/search?sourceid=chrome&ie=UTF-8&oe=UTF-8&spell=1";
        baseGoogle += "&hl="+ langCod;
        baseGoogle += "&gl="+ countryCod.toLowerCase();
        baseGoogle += "&tbs=lr:lang_1"+ langCod + ",ctr:country"+ countryCod;
        baseGoogle += "&q=";
        try {
            cRet = getUrl(baseGoogle, palabra, buffStr);
            if (cRet == HttpURLConnection.HTTP_OK) {
                extractResult(buffStr.toString(), textoFinal);
            }
        } catch (Exception e) {
        }
        return cRet;
    }
    /**
     * Builds the answer in two parts. sbFin gets the direct answer from an ordered list of markup
     * patterns, and sbPos gets definitions or snippets, which are sought only when no direct
     * answer was found. Each chain stops at the first pattern that returns an offset. The finally
     * block writes the cleaned direct part, and then the other part after " ... " when both exist.
     */
    public void extractResult(String buffStr, StringBuffer textoFinal) {
        String SEPARADOR = " ... ";
        int ixFin = 0;
        int ixSec = -1;
        StringBuffer sbFin = new StringBuffer();
        StringBuffer sbPos = new StringBuffer();
        String strParc = null;
        String strOwn = null;
        try {
            ixFin = extractData("<div class=\"ayqGOc kno-fb-ctx KBXm4e", "&lt;/span&gt;\">", "</div>", buffStr, 0, sbFin);
            if (ixFin == -1)
                ixFin = extractData("<a data-dtype=\"d3ifr\" data-local-attribute=\"d3ph\"", "<span class=\"mw31Ze\"", "</span>", buffStr, 0, sbFin);
            if (ixFin == -1)
                ixFin = extractData("<a data-dtype=\"d3ph\" data-local-attribute=\"d3ph\"", "<span class=\"mw31Ze\"", "</span>", buffStr, 0, sbFin);
            if (ixFin == -1)
                ixFin = extractData("<div class=\"match-mod-horizontal-padding yhMq2d\">", "<div class=\"sXLaOe\">", "</div>", buffStr, 0, sbFin);
            if (ixFin == -1)
                ixFin = extractData("<div class=\"HwtpBd gsrt PZPZlf kTOYnf\" data-attrid=\"ConvertMeasurement\" aria-level=\"3\" role=\"heading\">",
                        "<div class=\"Z0LcW\">", "</div>", buffStr, 0, sbFin);
            if (ixFin == -1)
                ixFin = extractData("<div class=\"EfDVh wDYxhc NFQFxe viOShc LKPcQc\" data-attrid=\"ConvertMeasurement\"",
                        "<div class=\"Z0LcW XcVN5d\">", "</div>", buffStr, 0, sbFin);
            if (ixFin == -1)
                ixFin = extractData("<div class=\"Z0LcW t2b5Cf\"><a class=\"FLP8od\" href=\"/search?", "\">", "</a></div>", buffStr, 0, sbFin);
            if (ixFin == -1)
                ixFin = extractData("<div jsname=\"zLiRgc\" class=\"z7BZJb XSNERd\">",
                        "<span jsname=\"VssY5c\" class=\"qv3Wpe\" id=\"cwos\">", "</span>", buffStr, 0, sbFin);
            if (ixFin == -1)
                ixFin = extractData("<div class=\"vk_gy vk_sh card-section sL6Rbf\">",
                        "<div class=\"gsrt vk_bk FzvWSb YwPhnf\" aria-level=\"3\" role=\"heading\">", "</div>", buffStr, 0, sbFin);
            if (ixFin == -1)
                ixFin = extractData("<span style=\"display:table-cell\" class=\"zVQfOc XcVN5d\">",
                        "<span class=\"nu5hA\"><span class=\"TLou0b JjSWRd\">", "</span>", buffStr, 0, sbFin);
            if (ixFin == -1) {
                ixFin = extractData("<span class=\"DFlfde SwHCTb\" data-precision=", "\">",  "</span>", buffStr, 0, sbFin);
                // For this pattern a second span, searched again from the page start, is added to
                // the same buffer after a space.
                if (ixFin > 0) extractData("<span class=\"MWvIVe\"", "\">",  "</span>", buffStr, 0, sbFin);
            }
// Clima
            if (ixFin == -1) {
                // Weather needs a location and then a day or time found after it. Only then is the
                // temperature taken, searched from the page start, and its offset marks the answer
                // as found.
                ixSec = extractData("\" id=\"wob_loc\">", "</", buffStr, 0, sbFin);
                if (ixSec > 0) {
                    ixSec = extractData("<span id=\"wob_dc\">", "</", buffStr, ixSec, sbFin);
                    if (ixSec > 0) {
                        ixFin = extractData("\" id=\"wob_tm\" style=\"display:inline\">", "</", buffStr, 0, sbFin);
                    }
                }
            }
            // definitions and snippets are only looked for when no direct answer was found
            boolean AddDefinition = ixFin == -1;

            if (ixFin == -1)
                ixFin = extractData("<div class=\"DgZBFd XcVN5d frCXef\">", "<span data-dobid=\"hdw\">",  "</span></div>", buffStr, 0, sbFin);
            if (ixFin == -1)
                ixFin = extractData("<a class=\"FLP8od\" href=\"/search?", "AAAA\">",  "</a>", buffStr, 0, sbFin);

            if (ixFin == -1) {
                ixFin = extractData("<div class=\"SPZz6b\">", "\"><span>",  "</span>", buffStr, 0, sbFin);
                // ixSec, set here or by the weather chain, is where the featured-description
                // search below starts when it is positive; the optional "wwUB2c" part moves it
                // further on.
                ixSec = ixFin;
                if (ixFin > 0) {
                    sbFin.append("\n");
                    ixSec = extractData("<div class=\"wwUB2c",   "\">",  "</span>", buffStr, ixFin, sbFin);
                }
            }
            if (ixFin != -1) sbFin.append("\n");
            if (AddDefinition) {
                int ixDef = extractData("<div style=\"display:inline\" data-dobid=\"dfn\"><span>",
                        null, "</span>",
                        buffStr, 0, sbPos);
                if (ixDef == -1)
                    ixDef = extractData("<span class=\"ILfuVd c3biWd\">", "<span class=\"hgKElc\">", "</span>", buffStr, 0, sbPos);
                if (ixDef == -1)
                    ixDef = extractData("<span class=\"ILfuVd NA6bn\">", "<span class=\"hgKElc\">", "</span>", buffStr, 0, sbPos);
                if (ixDef == -1)
                    ixDef = extractData("<div class=\"LGOjhe\"", "<span class=\"ILfuVd\"><span class=\"hgKElc\">", "</span>", buffStr, 0, sbPos);
                if (ixDef == -1)
                    ixDef = extractData("<div class=\"vk_ans\">", "</div>", buffStr, 0, sbPos);
                if (ixDef == -1) {
                    // featured-snippet
                    ixDef = extractData("class=\"kno-rdesc\"", "</h3><span>", "</span>", buffStr, (ixSec > 0 ? ixSec :0 ), sbPos);
                    if (ixDef > 0) sbPos.append("\n");
                    // When a description is found, the label:value list is read only after it.
                    // Without one, the list is sought from the page start, and its result decides
                    // whether the next fallback runs.
                    if (ixDef > 0)
                        extractGoogleAnswer(ixDef, buffStr, sbPos);
                    else
                        ixDef = extractGoogleAnswer(0, buffStr, sbPos);
                }
                if (ixDef == -1) {
                    // As a last resort, result snippets are read after the first "fl" link or,
                    // failing that, after the first "g" div. An offset of 0 is treated like not
                    // found.
                    ixDef = buffStr.indexOf("<a class=\"fl\" href=\"/search?");
                    if (ixDef == -1)
                        ixDef = buffStr.indexOf("<div class=\"g\">");
                    if (ixDef > 0) {
                        int ix0 = extractData("<div class=\"IsZvec\"><div class=\"VwiC3b yXK7lf MUxGbd yDYNvb lyLwlc lEBKkf\"",
                                "<span>",
                                "</span>",    buffStr,  ixDef,  sbPos);
                        if (ix0 == -1)
                            extractData("<div class=\"IsZvec\">",
                                    "<span>",
                                    "</span>",    buffStr,  ixDef,  sbPos);
                    }
                }
            }
            // html2Text strips tags left between joined captures, and then common entities are
            // replaced; "&amp;" becomes a space, not an ampersand.
            if (sbFin.length() > 0) {
                strParc = html2Text(sbFin.toString());
                strParc = strParc.replace("<div id=\"aoba\">", ", ");
                strParc = strParc.replace("&middot;", "" );
                strParc = strParc.replace("&amp;", " ");
                strParc = strParc.replace("&horbar;", " " );
                strParc = strParc.replace("&nbsp;", " ");
                strParc = strParc.replace("\u00bf", "");
                strParc = strParc.replace("&quot;", "\"");
            }

            if (sbPos.length() > 0) {
                strOwn = html2Text(sbPos.toString());
                strOwn = strOwn.replace("&horbar;", " " );
                strOwn = strOwn.replace("&nbsp;", " ");
                strOwn = strOwn.replace("\u00bf", "");
                strOwn = strOwn.replace("&quot;", "\"");
            }
        } catch (Exception e) {
            // on failure only the definition part, if any, is kept
            strParc = null;
            // sbPos is still cleaned here when the failure happened before strOwn was set.
            if (strOwn == null) strOwn = html2Text(sbPos.toString());
        } finally {
            if (strParc != null)
                textoFinal.append(strParc);
            // The separator is added only when a direct part was written first.
            if (strOwn != null)
                textoFinal.append((strParc == null ? "" : SEPARADOR) + strOwn);
        }
    }

    /**
     * Removes tags and URL-decodes the text, keeping its plus signs. Returns null when nothing but
     * whitespace is left, and callers check for that.
     */
    public static String html2Text(String textHtml) {
        // The pattern does not cross line breaks, so a tag spanning lines is left for the next
        // step.
        String strFin = textHtml.replaceAll("<(.*?)\\>", ""); // remove html tags
        // Removes text from a '<' through the line break that cuts its tag.
        strFin = strFin.replaceAll("<(.*?)\\\n", ""); // tag cut by a line break
        // Drops the first remaining '>' and the text before it on its line. This removes the tag
        // remainder when a capture begins inside a tag, as after a middle marker such as "<span
        // class=\"mw31Ze\"" that stops before '>'.
        strFin = strFin.replaceFirst("(.*?)\\>", ""); // tag cut at the start
        try {
            // '+' is turned into %2B first, so decoding keeps it instead of making it a space:
            // "a+b%20c" becomes "a+b c". A malformed % sequence throws, and the tag-free text is
            // then kept undecoded.
            strFin = URLDecoder.decode(strFin.replace("+", "%2B"), "ISO-8859-1");
        } catch (Exception ex) {}
        if (strFin != null) {
            strFin = strFin.trim();
            if (strFin.isEmpty())
                strFin = null;
        }
        return strFin;

    }
}
