/*
 * Runtime exception for missing or unparsable check parameters. Its message goes through
 * String.format only when arguments are given, so a message without arguments keeps any percent
 * sign as written. It also carries a rollback flag, which stays false until setRollback changes
 * it.
 */
package com.melvetia.secshared.check;

/**
 * Thrown when a check parameter is missing or invalid
 *
 */
public class CheckParamException extends RuntimeException {
    private boolean isRollback = false;

    private static final long serialVersionUID = 1L;

    public CheckParamException(String msg, Object ... args) {
        super(makeMessage(msg, args));
    }

    public CheckParamException(Throwable e) {
        super(e);
    }

    public CheckParamException(String msg, Throwable e, Object ... args) {
        super(makeMessage(msg, args), e);
    }

    public boolean isRollback() {
        return isRollback;
    }

    public void setRollback(boolean isRollback) {
        this.isRollback = isRollback;
    }

    private static String makeMessage(String message, Object ... args) {
        if (args.length == 0) {
            return message;
        } else {
            return String.format(message, args);
        }
    }

}
