/*
 * Signals failures while running a command-line command. Each constructor passes its message,
 * format arguments or cause unchanged to DPBuddyException.
 */
package com.melvetia.dpbuddy.cli;

import com.melvetia.dpbuddy.DPBuddyException;

/**
 * Exception thrown for problems related to CLI execution.
 */
public class CliException extends DPBuddyException
{
    private static final long serialVersionUID = -7601378378517135141L;

    public CliException(String msg, Object... args)
    {
        super(msg, args);
    }

    public CliException(String msg, Throwable e, Object... args)
    {
        super(msg, e, args);
    }


    public CliException(String msg)
    {
        super(msg);
    }

    public CliException(Throwable e)
    {
        super(e);
    }

}
