/*
 * Turns one plain-text DataPower log line into a JSON object with a nested "dp" object. parse
 * walks the line from left to right. At each step getNextToken yields a bracketed field, a
 * name(arg) pair or trailing text, and the segment is then cut past that token. Bracketed fields
 * are labelled by position, and a name(arg) pair becomes a transaction id or a class/object pair.
 * The first unlabelled field, trailing text or transaction id ends the walk through handleMessage,
 * which stores the remainder and runs the extra id and latency checks.
 */
package com.melvetia.dpbuddy.log;

import com.google.gson.JsonObject;
import com.melvetia.dpbuddy.event.EventUtils;

import org.apache.commons.lang3.StringUtils;

public class DPTextLogMessageParser {
    /**
     * Function name whose digits-only argument is read as the transaction id; isTransId also
     * accepts "tid".
     */
    public static final String TRAN_ID_FUNCTION_NAME = "trans";
    private static final String FIELD_START = "[";
    private static final String FIELD_END = "]";

    public DPTextLogMessageParser() {
    }

    /**
     * Example: "[dom][0x80e0][mpgw][error] mpgw(p): trans(12)[x]: hi" gives dp.domain=dom,
     * dp.class=mpgw, dp.object=p, tran_id=12 and message "[x]: hi". It also labels the other three
     * fields, whose names depend on what EventUtils.containsDomain reports. A null or blank line
     * yields only the empty dp object, because getNextToken returns null for an empty segment.
     */
    public JsonObject parse(final String dpLogMessage) {
        String curMessageSegment = StringUtils.trimToEmpty(dpLogMessage);
        final JsonObject json = new JsonObject();
        final JsonObject dpJson = new JsonObject();
        json.add("dp", dpJson);
        LogMessageToken token = null;
        /*
         * Increments through each logical attribute of the log message: For now 0=domain|message id, 1=message id,
         * 2=category, 3 = level
         */
        int fieldIndex = 0;
        // Each pass consumes one token; every branch that calls handleMessage breaks right after,
        // so the message is stored at most once, and a line that runs out of tokens stores none.
        while (true) {
            token = getNextToken(curMessageSegment);
            if (token == null) {
                break;
            }
            if (token.type() == TokenType.FIELD) {
                final boolean wasHandled = handleField(fieldIndex, json, token);
                // A field past level gets no label; the segment still begins with its '[', so the
                // stored message keeps that bracket.
                if (!wasHandled) {
                    handleMessage(json, curMessageSegment);
                    break;
                } else {
                    fieldIndex++;
                }
            } else if (token.type() == TokenType.FUNCTION_LIKE) {
                final FunctionLikeInfo functionLike = token.functionLike();
                if (isTransId(functionLike)) {
                    handleTranId(json, "tran_id", functionLike);
                    curMessageSegment = moveToStartOfNextToken(curMessageSegment, token.endPos());
                    handleMessage(json, curMessageSegment);
                    break;
                } else {
                    // A name(arg) pair that is not a transaction id does not end the walk; a later
                    // pair overwrites dp.class and dp.object.
                    handleClassObject(json, functionLike);
                }
            } else if (token.type() == TokenType.TEXT) {
                handleMessage(json, token.text());
                break;
            }
            // Cutting also drops leading spaces and colons, so a separator such as ": " never
            // becomes part of the next token.
            curMessageSegment = moveToStartOfNextToken(curMessageSegment, token.endPos());
        }
        return json;
    }

    private String moveToStartOfNextToken(final String curMessageSegment, final int curTokenEndPos) {
        String newMsgSegment = curMessageSegment.substring(curTokenEndPos);
        newMsgSegment = StringUtils.stripStart(newMsgSegment, " :");
        return newMsgSegment;
    }

    /**
     * Position 0 is message_id when it starts with "0x" or is blank, and dp.domain otherwise.
     * Later positions count from 1 as message_id, category and level, shifted up by one when
     * EventUtils.containsDomain is false. For example, "[0x01][c][w]" then gives message_id,
     * category=c and level=w. Returns false only when a position has no label; a blank value is
     * consumed but not stored.
     */
    private boolean handleField(final int fieldIndex, final JsonObject eventJson, final LogMessageToken fieldToken) {
        String fieldVal = fieldToken.text();
        String label = null;
        JsonObject json = eventJson;
        int realFieldIndex = fieldIndex;
        if (fieldIndex == 0) {
            if (fieldVal.startsWith("0x") || StringUtils.isBlank(fieldVal)) {
                label = "message_id";
            } else {
                label = "domain";
                json = EventUtils.getDpJson(eventJson);
            }
        } else {
            if (!EventUtils.containsDomain(eventJson)) {
                realFieldIndex++;
            }
            if (realFieldIndex == 1) {
                label = "message_id";
            } else if (realFieldIndex == 2) {
                label = "category";
            } else if (realFieldIndex == 3) {
                label = "level";
            }
        }
        if (label == null) {
            return false;
        }
        if (StringUtils.isNotBlank(fieldVal)) {
            json.addProperty(label, fieldVal);
        }
        return true;
    }

    /**
     * Finds funName( anywhere in the message and stores the text up to the next ')' as a long, but
     * only when that text is all digits.
     */
    private void checkNumericFun(final JsonObject json, final String jsonPropName, final String funName,
            final String message) {
        final FunctionLikeInfo funInfo = checkForFunctionLike(funName, message);
        if (funInfo != null && StringUtils.isNumeric(funInfo.arg())) {
            handleTranId(json, jsonPropName, funInfo);
        }
    }

    /**
     * Runs on the remainder of the line: a trans(...) found there replaces any tran_id set by the
     * token loop, and gtid(...) fills global_tran_id. AdditionalLogMessageParsing then gets the
     * same remainder.
     */
    private void handleMessage(final JsonObject eventJson, final String message) {
        eventJson.addProperty("message", StringUtils.stripStart(message, null));
        checkNumericFun(eventJson, "global_tran_id", "gtid", message);
        checkNumericFun(eventJson, "tran_id", "trans", message);
        AdditionalLogMessageParsing.parse(eventJson, message);
    }

    /**
     * isNumeric checks only for digits, so an id too long for a long (for example 25 digits) fails
     * to parse and is stored as 0.
     */
    private void handleTranId(final JsonObject eventJson, final String propName, final FunctionLikeInfo functionLike) {
        long tranId = 0;
        try {
            tranId = Long.parseLong(functionLike.arg());
        } catch (final NumberFormatException e) {
        }
        eventJson.addProperty(propName, tranId);
    }

    /**
     * "trans(abc)" is not a transaction id and falls through to handleClassObject with class
     * "trans".
     */
    private boolean isTransId(final FunctionLikeInfo functionLike) {
        return (functionLike.name().equals(TRAN_ID_FUNCTION_NAME) || functionLike.name().equals("tid"))
                && StringUtils.isNumeric(functionLike.arg());
    }

    private void handleClassObject(final JsonObject eventJson, final FunctionLikeInfo functionLike) {
        final JsonObject dpJson = EventUtils.getDpJson(eventJson);
        dpJson.addProperty("class", functionLike.name());
        dpJson.addProperty("object", functionLike.arg());
    }

    /**
     * A segment starting with '[' is a field. Otherwise the first "(...)" pair is a function-like
     * token only when its name starts at the first non-space character. For example, in "see x(1)"
     * the name "see x" starts at 0 and counts. In "a: b(1)" the name b starts at 3, so the whole
     * segment becomes TEXT.
     */
    private LogMessageToken getNextToken(final String curMessageSegment) {
        LogMessageToken token = null;

        if (curMessageSegment.startsWith(FIELD_START)) {
            token = parseFieldToken(curMessageSegment);
        } else {
            if (curMessageSegment.length() > 0) {
                final FunctionLikeInfo functionLike = parseFunctionLike(curMessageSegment);
                if (functionLike != null
                        && functionLike.startPos() == StringUtils.indexOfAnyBut(curMessageSegment, " ")) {
                    token = new LogMessageToken(functionLike);
                } else {
                    token = new LogMessageToken(StringUtils.stripStart(curMessageSegment, null), TokenType.TEXT);
                }
            }
        }
        return token;
    }

    /**
     * With no closing ']', the rest becomes a TEXT token and ends the walk. Otherwise the text
     * between '[' and the first ']' is the field, so "[a[b]]" gives "a[b", and endPos points just
     * past that ']'.
     */
    private LogMessageToken parseFieldToken(final String curMessageSegment) {
        final LogMessageToken token = new LogMessageToken();
        int endPos = curMessageSegment.indexOf(FIELD_END);
        if (endPos < 0) {
            /* No matching delimiter, just treat the whole string as a text field */
            token.setType(TokenType.TEXT);
            token.setText(curMessageSegment.trim());
            endPos = curMessageSegment.length();
        } else {
            token.setType(TokenType.FIELD);
            final String tokenText = curMessageSegment.substring(FIELD_START.length(), endPos);
            token.setText(tokenText);
            endPos += FIELD_END.length();
        }
        token.setEndPos(endPos);
        return token;
    }

    /**
     * Positions are -1 because callers read only the name and argument and never cut the segment
     * with them.
     */
    private FunctionLikeInfo checkForFunctionLike(final String functionName, final String message) {
        FunctionLikeInfo functionLike = null;
        final int startPos = message.indexOf(functionName + "(");
        if (startPos >= 0) {
            final String arg = StringUtils.substringBetween(message, functionName + "(", ")");
            if (arg != null) {
                functionLike = new FunctionLikeInfo(functionName, arg, -1, -1);
            }
        }
        return functionLike;
    }

    /**
     * Takes the first ')' and reads backwards. The argument runs back to the nearest '(' or ':',
     * and the name runs back from that delimiter to the previous '(' or ':' or to the start. A ')'
     * with no delimiter before it makes the argument start at 0, and the name lookup then gets a
     * negative end and returns null.
     */
    private FunctionLikeInfo parseFunctionLike(final String messageSegment) {
        final String endStr = ")";
        FunctionLikeInfo functionLike = null;
        final int endPos = messageSegment.indexOf(endStr);
        if (endPos > 0) {
            final StringAndPos argInfo = getWordsBefore(messageSegment, endPos);
            if (argInfo == null) {
                return null;
            }
            final String arg = argInfo.s;
            final StringAndPos nameInfo = getWordsBefore(messageSegment, argInfo.pos - 1);
            if (nameInfo != null && StringUtils.isNotBlank(nameInfo.s)) {
                functionLike = new FunctionLikeInfo(nameInfo.s, arg, nameInfo.pos, endPos + endStr.length());
            }
        }
        return functionLike;
    }

    /**
     * Scans left from wordEndPos-1 for '(' or ':' and returns the text after it together with its
     * start index. When no delimiter is found, the word starts at index 0. Returns null for an
     * empty word, such as the argument in "a()", or when wordEndPos is zero or negative.
     */
    private StringAndPos getWordsBefore(final String s, final int wordEndPos) {
        final char[] chars = s.toCharArray();
        int wordStartPos = -1;
        for (int i = wordEndPos - 1; i >= 0; i--) {
            if (i == 0 || chars[i] == '(' || chars[i] == ':') {
                wordStartPos = (i == 0) ? i : i + 1;
                break;
            }
        }
        if (wordStartPos >= 0 && wordStartPos != wordEndPos) {
            final String word = s.substring(wordStartPos, wordEndPos);
            final StringAndPos sAndPos = new StringAndPos();
            sAndPos.s = word;
            sAndPos.pos = wordStartPos;
            return sAndPos;
        } else {
            return null;
        }
    }

    private enum TokenType {
        TEXT, FIELD, FUNCTION_LIKE
    }

    /**
     * pos is the index where s starts in the scanned string.
     */
    private static class StringAndPos {
        int pos;
        String s;

        @Override
        public String toString() {
            return "StringAndPos [pos=" + this.pos + ", s=" + this.s + "]";
        }
    }

    /**
     * startPos is where the name begins and endPos is just past ')', both in the scanned segment,
     * or -1 when built by checkForFunctionLike.
     */
    private static class FunctionLikeInfo {
        private String name;
        private String arg;
        private int startPos;
        private int endPos;

        FunctionLikeInfo(final String name, final String arg, final int startPos, final int endPos) {
            this.name = name;
            this.arg = arg;
            this.startPos = startPos;
            this.endPos = endPos;
        }

        public String name() {
            return this.name;
        }

        public String arg() {
            return this.arg;
        }

        public int startPos() {
            return this.startPos;
        }

        public int endPos() {
            return this.endPos;
        }

        @Override
        public String toString() {
            return "FunctionLikeInfo [name=" + this.name + ", arg=" + this.arg + ", startPos=" + this.startPos
                    + ", endPos=" + this.endPos + "]";
        }
    }

    /**
     * Holds text for FIELD and TEXT tokens and functionLike for FUNCTION_LIKE tokens. endPos is
     * the index just past the token in its segment; getNextToken leaves it at 0 for TEXT tokens,
     * which end the walk anyway.
     */
    private static class LogMessageToken {
        private String tokenText;
        private TokenType type;
        private int endPos;
        private FunctionLikeInfo functionLike;

        public LogMessageToken() {
        }

        public LogMessageToken(final String text, final TokenType type) {
            this.tokenText = text;
            this.type = type;
        }

        public LogMessageToken(final FunctionLikeInfo functionLike) {
            this.functionLike = functionLike;
            this.type = TokenType.FUNCTION_LIKE;
            this.endPos = functionLike.endPos();
        }

        public String text() {
            return this.tokenText;
        }

        void setText(final String s) {
            this.tokenText = s;
        }

        void setType(final TokenType type) {
            this.type = type;
        }

        public TokenType type() {
            return this.type;
        }

        void setEndPos(final int pos) {
            this.endPos = pos;
        }

        public int endPos() {
            return this.endPos;
        }

        public FunctionLikeInfo functionLike() {
            return this.functionLike;
        }

        @Override
        public String toString() {
            return "LogMessageToken [type=" + this.type + ", tokenText=" + this.tokenText + ", endPos=" + this.endPos
                    + "]";
        }
    }

}
