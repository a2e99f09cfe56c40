/*
 * Replaces each decimal or hexadecimal numeric character reference in a string with the character
 * it names; all other text, named entities included, is copied unchanged.
 */
package html;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns numeric HTML character references (&#NNN; and &#xHH;) back into characters.
 */
public class HtmlDecoder {

    private static final Pattern REFERENCE = Pattern.compile("&#([xX][0-9a-fA-F]+|[0-9]+);");

    public static String decode(String text) {
        Matcher matcher = REFERENCE.matcher(text);
        StringBuffer decoded = new StringBuffer();
        while (matcher.find()) {
            String number = matcher.group(1);
            String replacement = matcher.group();
            try {
                // &#65; parses as 65 and &#x41; parses 41 in base 16, also 65, so both become A; a
                // number too big for int or past the Unicode range throws and the match is kept.
                int codePoint = number.charAt(0) == 'x' || number.charAt(0) == 'X'
                        ? Integer.parseInt(number.substring(1), 16) : Integer.parseInt(number);
                replacement = new String(Character.toChars(codePoint));
            } catch (IllegalArgumentException e) {
                // not a character: the reference stays as it is
            }
            // quoteReplacement stops a decoded $ or backslash from being read as a group
            // reference.
            matcher.appendReplacement(decoded, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(decoded);
        return decoded.toString();
    }
}
