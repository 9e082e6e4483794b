/*
 * Lets a boolean command-line option take an explicit value; parsing comes from the args4j
 * explicit boolean handler, and only the usage placeholder changes, to "[BOOL]".
 */
package com.melvetia.dpbuddy.cli;

import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.OptionDef;
import org.kohsuke.args4j.spi.ExplicitBooleanOptionHandler;
import org.kohsuke.args4j.spi.Setter;

/**
 * Handler for boolean CLI options.
 */
public class BoolOptionHandler extends ExplicitBooleanOptionHandler {

    public BoolOptionHandler(CmdLineParser parser, OptionDef option, Setter<? super Boolean> setter) {
        super(parser, option, setter);
    }

    @Override
    public String getDefaultMetaVariable() {
        return "[BOOL]";
    }
}
