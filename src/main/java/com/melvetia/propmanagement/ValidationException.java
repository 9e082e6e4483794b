/*
 * Unchecked exception carrying a problem text and, optionally, the Prop it concerns; that text
 * also serves as the message and the string form.
 */
package com.melvetia.propmanagement;

public class ValidationException extends RuntimeException {

    private final String problem;

    private final Prop prop;

    private static final long serialVersionUID = 5740117090335476189L;

    public ValidationException(Prop prop, String problem, Object... args) {
        this.prop = prop;

        // The text is formatted only when arguments are given, so a text holding a literal % with
        // no arguments is kept as-is and is not passed to String.format.
        if (args.length > 0) {
            this.problem = String.format(problem, args);
        } else {
            this.problem = problem;
        }
    }

    public ValidationException(String problem, Object... args) {
        this(null, problem, args);
    }

    public String getProblem() {
        return problem;
    }

    public Prop getProp() {
        return prop;
    }

    @Override
    public String getMessage() {
        return getProblem();
    }

    @Override
    public String toString() {
        return getMessage();
    }

}
