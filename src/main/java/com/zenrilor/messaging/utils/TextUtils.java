package com.zenrilor.messaging.utils;

import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;

import java.util.regex.Pattern;

public class TextUtils {

    public static CharSequence styleText(CharSequence inputString) {
        if (inputString != null && !inputString.toString().isEmpty() && (inputString.toString().contains("*") || inputString.toString().contains("_"))) {
            Spanned spans = new SpannedString(inputString);
            CharSequence temp = Html.toHtml(spans);
            if (temp.toString().contains("*")) {
                int count = 0;

                for(int i = 0; i < temp.length() - 1; ++i) {
                    if (temp.subSequence(i, i + 2).equals("**")) {
                        ++count;
                    }
                }

                if (count >= 2) {
                    if (count % 2 != 0) {
                        --count;
                    }

                    boolean openTag = true;

                    for(int i = 0; i < count; ++i) {
                        temp = temp.toString().replaceFirst(Pattern.quote("**"), openTag ? "<b>" : "</b>");
                        openTag = !openTag;
                    }
                }
            }

            if (temp.toString().contains("*")) {
                int count = 0;

                for(int i = 0; i < temp.length(); ++i) {
                    if (temp.subSequence(i, i + 1).equals("*")) {
                        ++count;
                    }
                }

                if (count >= 2) {
                    if (count % 2 != 0) {
                        --count;
                    }

                    boolean openTag = true;

                    for(int i = 0; i < count; ++i) {
                        temp = temp.toString().replaceFirst(Pattern.quote("*"), openTag ? "<i>" : "</i>");
                        openTag = !openTag;
                    }
                }
            }

            if (temp.toString().contains("_")) {
                int count = 0;

                for(int i = 0; i < temp.length(); ++i) {
                    if (temp.subSequence(i, i + 1).equals("_")) {
                        ++count;
                    }
                }

                if (count >= 2) {
                    if (count % 2 != 0) {
                        --count;
                    }

                    boolean openTag = true;

                    for(int i = 0; i < count; ++i) {
                        temp = temp.toString().replaceFirst(Pattern.quote("_"), openTag ? "<u>" : "</u>");
                        openTag = !openTag;
                    }
                }
            }

            inputString = temp.toString().replaceAll(Pattern.quote("<p dir=\"ltr\">"), "");
            inputString = inputString.toString().replaceAll(Pattern.quote("</p>"), "");
            inputString = Html.fromHtml(inputString.toString());
        }

        return inputString;
    }

    public static final String unescape_perl_string(String oldstr) {
        boolean saw_backslash = false;
        StringBuffer newstr = new StringBuffer(oldstr.length());

        for(int i = 0; i < oldstr.length(); ++i) {
            int cp = oldstr.codePointAt(i);
            if (oldstr.codePointAt(i) > '\uffff') {
                ++i;
            }

            if (!saw_backslash) {
                if (cp == 92) {
                    saw_backslash = true;
                } else {
                    newstr.append(Character.toChars(cp));
                }
            } else {
                if (cp == 92) {
                    newstr.append('\\');
                    newstr.append('\\');
                    saw_backslash = false;
                    continue;
                }

                switch(cp) {
                    case 56:
                    case 57:
                        die("illegal octal digit");
                        break;
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                        // the digit itself belongs to the octal value
                        --i;
                    case 48:
                        int offset = i + 1;
                        int len;
                        if (offset == oldstr.length()) {
                            newstr.append(Character.toChars(0));
                        } else {
                            len = 0;

                            for(int ix = 0; ix <= 2 && offset + ix != oldstr.length(); ++ix) {
                                char c = oldstr.charAt(offset + ix);
                                if (c < '0' || c > '7') {
                                    break;
                                }

                                ++len;
                            }

                            if (len == 0) {
                                --offset;
                                newstr.append('\u0000');
                            } else {
                                String digits = oldstr.substring(offset, offset + len);

                                try {
                                    cp = Integer.parseInt(digits, 8);
                                } catch (NumberFormatException e) {
                                    die("invalid octal value for \\0 escape");
                                }

                                newstr.append(Character.toChars(cp));
                                offset += len - 1;
                            }

                            i = offset;
                        }

                        saw_backslash = false;
                        break;
                    case 85:
                        if (i + 8 >= oldstr.length()) {
                            die("string too short for \\U escape");
                        }

                        ++i;

                        for(len = 0; len < 8; ++len) {
                            if (oldstr.charAt(i + len) > 127) {
                                die("illegal non-ASCII hex digit in \\U escape");
                            }
                        }

                        String guts = oldstr.substring(i, i + len);

                        try {
                            cp = Integer.parseInt(guts, 16);
                        } catch (NumberFormatException e) {
                            die("invalid hex value for \\U escape");
                        }

                        newstr.append(Character.toChars(cp));
                        i += len - 1;
                        saw_backslash = false;
                        break;
                    case 97:
                        newstr.append('\u0007');
                        saw_backslash = false;
                        break;
                    case 98:
                        newstr.append("\\b");
                        saw_backslash = false;
                        break;
                    case 99:
                        ++i;
                        if (i == oldstr.length()) {
                            die("trailing \\c");
                        }

                        cp = oldstr.codePointAt(i);
                        if (cp > 127) {
                            die("expected ASCII after \\c");
                        }

                        newstr.append(Character.toChars(cp ^ 64));
                        saw_backslash = false;
                        break;
                    case 101:
                        newstr.append('\u001b');
                        saw_backslash = false;
                        break;
                    case 102:
                        newstr.append('\f');
                        saw_backslash = false;
                        break;
                    case 116:
                        newstr.append('\t');
                        saw_backslash = false;
                        break;
                    case 117:
                        if (i + 4 >= oldstr.length()) {
                            die("string too short for \\u escape");
                        }

                        ++i;

                        int j;
                        for(j = 0; j < 4; ++j) {
                            if (oldstr.charAt(i + j) > 127) {
                                die("illegal non-ASCII hex digit in \\u escape");
                            }
                        }

                        String chars = oldstr.substring(i, i + j);

                        try {
                            cp = Integer.parseInt(chars, 16);
                        } catch (NumberFormatException e) {
                            die("invalid hex value for \\u escape");
                        }

                        newstr.append(Character.toChars(cp));
                        i += j - 1;
                        saw_backslash = false;
                        break;
                    case 110:
                        newstr.append('\n');
                        saw_backslash = false;
                        break;
                    case 114:
                        newstr.append('\r');
                        saw_backslash = false;
                        break;
                    case 120:
                        if (i + 2 >= oldstr.length()) {
                            die("string too short for \\x escape");
                        }

                        ++i;
                        boolean saw_brace = false;
                        if (oldstr.charAt(i) == '{') {
                            saw_brace = true;
                            ++i;
                        }

                        for(j = 0; j < 8 && (saw_brace || j != 2); ++j) {
                            char cx = oldstr.charAt(i + j);
                            if (cx > 127) {
                                die("illegal non-ASCII hex digit in \\x escape");
                            }

                            if (saw_brace && oldstr.charAt(i + j) == '}') {
                                break;
                            }

                            if ((cx < '0' || cx > '9') && (cx < 'a' || cx > 'f') && (cx < 'A' || cx > 'F')) {
                                die(String.format("illegal hex digit #%d '%c' in \\x", (int) cx, (int) cx));
                            }
                        }

                        if (j == 0) {
                            die("empty braces in \\x{} escape");
                        }

                        chars = oldstr.substring(i, i + j);

                        try {
                            cp = Integer.parseInt(chars, 16);
                        } catch (NumberFormatException e) {
                            die("invalid hex value for \\x escape");
                        }

                        newstr.append(Character.toChars(cp));
                        if (saw_brace) {
                            ++j;
                        }

                        i += j - 1;
                        saw_backslash = false;
                        break;
                    default:
                        newstr.append('\\');
                        newstr.append(Character.toChars(cp));
                        saw_backslash = false;
                        break;
                }
            }
        }

        if (saw_backslash) {
            newstr.append('\\');
        }

        return newstr.toString();
    }

    private static final void die(String foa) {
        throw new IllegalArgumentException(foa);
    }

    public static String capitalize(String str) {
        if (str != null && !str.isEmpty()) {
            return str.substring(0, 1).toUpperCase() + str.substring(1);
        } else {
            return str;
        }
    }
}
