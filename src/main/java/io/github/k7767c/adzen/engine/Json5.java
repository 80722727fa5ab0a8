/*
 * Parses JSON5 text into plain Java values: objects become insertion-ordered maps, arrays lists,
 * literals Boolean or null, decimal numbers BigDecimal, hex numbers BigInteger, and NaN or
 * Infinity Double. One instance serves one parse call; position is the shared cursor every helper
 * advances, and nodes counts values across the whole document. Input length, nesting depth, value
 * count, number length and exponent are all bounded, and every failure is an
 * IllegalArgumentException naming the position.
 */
package io.github.k7767c.adzen.engine;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 保留 JSON 和 JSON5 全部能描述的数据类型。
 */

public final class Json5 {
    private final String source;
    private int position;
    private int nodes;

    private Json5(String source) {
        if (source == null || source.length() > 8 * 1024 * 1024) throw new IllegalArgumentException("JSON5 文件过大");
        this.source = source;
    }

    public static Object parse(String source) {
        Json5 parser = new Json5(source);
        Object value = parser.value(0);
        parser.space();
        // After the root value only whitespace and comments may remain.
        if (parser.position != source.length()) throw parser.error("多余内容");
        return value;
    }

    private IllegalArgumentException error(String reason) {
        return new IllegalArgumentException("JSON5 " + reason + "，位置 " + position);
    }

    /**
     * Skips whitespace, the byte order mark and both comment forms; a lone slash is left in place
     * for the caller to reject.
     */
    private void space() {
        while (position < source.length()) {
            char current = source.charAt(position);
            if (Character.isWhitespace(current) || Character.isSpaceChar(current) || current == '\uFEFF') { position++; continue; }
            if (current != '/' || position + 1 >= source.length()) return;
            char second = source.charAt(position + 1);
            if (second == '/') {
                position += 2;
                while (position < source.length() && "\r\n\u2028\u2029".indexOf(source.charAt(position)) < 0) position++;
            } else if (second == '*') {
                int ending = source.indexOf("*/", position + 2);
                if (ending < 0) throw error("注释未结束");
                position = ending + 2;
            } else return;
        }
    }

    /**
     * Skips whitespace and comments before looking, so callers need not call space first.
     */
    private boolean take(char expected) { space(); if (position < source.length() && source.charAt(position) == expected) { position++; return true; } return false; }
    private void require(char expected) { if (!take(expected)) throw error("缺少 " + expected); }

    private Object value(int depth) {
        // The root is depth 0, so a value nested 65 levels deep fails; nodes counts scalars as
        // well as containers.
        if (depth > 64 || ++nodes > 200_000) throw error("结构超过限制");
        space();
        if (position >= source.length()) throw error("缺少值");
        char current = source.charAt(position);
        if (current == '{') {
            position++;
            Map<String, Object> object = new LinkedHashMap<>();
            // After a comma the loop condition accepts a closing brace, which is how a trailing
            // comma as in {a:1,} is allowed; arrays below work the same way.
            if (!take('}')) do {
                space();
                String key = position < source.length() && (source.charAt(position) == '\'' || source.charAt(position) == '"')
                        ? string() : identifier();
                require(':');
                // A repeated key is an error rather than overwriting the earlier value.
                if (object.containsKey(key)) throw error("重复字段 " + key);
                object.put(key, value(depth + 1));
                if (take('}')) break;
                require(',');
            } while (!take('}'));
            return object;
        }
        if (current == '[') {
            position++;
            List<Object> array = new ArrayList<>();
            if (!take(']')) do {
                array.add(value(depth + 1));
                if (take(']')) break;
                require(',');
            } while (!take(']'));
            return array;
        }
        if (current == '\'' || current == '"') return string();
        // Unquoted values run up to a delimiter or whitespace; stopping at a slash lets a comment
        // follow a value directly.
        int start = position;
        while (position < source.length() && ",]}:/".indexOf(source.charAt(position)) < 0 && !Character.isWhitespace(source.charAt(position)) && !Character.isSpaceChar(source.charAt(position))) position++;
        String token = source.substring(start, position);
        return switch (token) {
            case "true" -> true;
            case "false" -> false;
            case "null" -> null;
            // The sign of NaN is dropped.
            case "NaN", "+NaN", "-NaN" -> Double.NaN;
            case "Infinity", "+Infinity" -> Double.POSITIVE_INFINITY;
            case "-Infinity" -> Double.NEGATIVE_INFINITY;
            default -> {
                if (token.length() > 128) throw error("数字过长");
                try {
                    // Hex keeps its sign and full size, so -0x1F gives -31.
                    if (token.matches("[+-]?0[xX][0-9a-fA-F]+")) {
                        boolean negative = token.startsWith("-");
                        BigInteger digits = new BigInteger(token.replaceFirst("^[+-]?0[xX]", ""), 16);
                        yield negative ? digits.negate() : digits;
                    }
                    // Accepts leading or trailing dots such as .5 and 5. but not leading zeros
                    // such as 01; the empty token left by a stray comma also fails here.
                    if (!token.matches("[+-]?(?:(?:0|[1-9][0-9]*)(?:\\.[0-9]*)?|\\.[0-9]+)(?:[eE][+-]?[0-9]+)?")) throw error("值无效");
                    BigDecimal number = new BigDecimal(token);
                    // A scale beyond 10000 either way, as from 1e-20000 or 1e20000, is refused.
                    if (Math.abs((long) number.scale()) > 10_000L) throw error("数字指数过大");
                    yield number;
                } catch (NumberFormatException invalid) {
                    throw error("数字无效");
                }
            }
        };
    }

    private String identifier() {
        StringBuilder output = new StringBuilder();
        for (int count = 0; position < source.length(); count++) {
            char current = source.charAt(position);
            if (current == '\\') {
                if (++position >= source.length() || source.charAt(position++) != 'u') throw error("字段转义无效");
                current = (char) hex(4);
            } else {
                boolean allowed = count == 0 ? Character.isUnicodeIdentifierStart(current) || current == '$' || current == '_'
                        : Character.isUnicodeIdentifierPart(current) || current == '$' || current == '_' || current == '\u200C' || current == '\u200D';
                if (!allowed) break;
                position++;
            }
            boolean checked = count == 0 ? Character.isUnicodeIdentifierStart(current) || current == '$' || current == '_'
                    : Character.isUnicodeIdentifierPart(current) || current == '$' || current == '_' || current == '\u200C' || current == '\u200D';
            if (!checked) throw error("字段名称无效");
            output.append(current);
        }
        if (output.length() == 0) throw error("字段名称无效");
        return output.toString();
    }

    /**
     * Reads exactly length hex digits and advances past them, so hex(4) on 4e2d gives 0x4e2d.
     */
    private int hex(int length) {
        int value = 0;
        for (int index = 0; index < length; index++) {
            if (position >= source.length()) throw error("转义不完整");
            int digit = Character.digit(source.charAt(position++), 16);
            if (digit < 0) throw error("转义无效");
            value = value * 16 + digit;
        }
        return value;
    }

    /**
     * Only the quote that opened the string closes it, so a single quote inside a double-quoted
     * string is plain text; a raw CR or LF is rejected.
     */
    private String string() {
        char quote = source.charAt(position++);
        StringBuilder output = new StringBuilder();
        while (position < source.length()) {
            char current = source.charAt(position++);
            if (current == quote) return output.toString();
            if (current == '\n' || current == '\r') throw error("字符串未转义换行");
            if (current == '\\') {
                if (position >= source.length()) throw error("字符串未结束");
                current = source.charAt(position++);
                switch (current) {
                    // A backslash before a line break is a continuation and adds nothing; CRLF is
                    // consumed as one break.
                    case '\n' -> { continue; }
                    case '\r' -> { if (position < source.length() && source.charAt(position) == '\n') position++; continue; }
                    case '\u2028', '\u2029' -> { continue; }
                    case 'b' -> current = '\b';
                    case 'f' -> current = '\f';
                    case 'n' -> current = '\n';
                    case 'r' -> current = '\r';
                    case 't' -> current = '\t';
                    case 'v' -> current = 11;
                    // \0 is allowed only when no digit follows, which keeps octal-looking escapes
                    // out.
                    case '0' -> {
                        if (position < source.length() && Character.isDigit(source.charAt(position))) throw error("不支持八进制转义");
                        current = '\0';
                    }
                    case 'x' -> current = (char) hex(2);
                    case 'u' -> current = (char) hex(4);
                    // Any other escaped character stands for itself, so \q gives q, except digits
                    // 1 to 9.
                    default -> { if (current >= '1' && current <= '9') throw error("不支持数字转义"); }
                }
            }
            output.append(current);
        }
        throw error("字符串未结束");
    }
}
