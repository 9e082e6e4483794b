/*
 * Builds a device action that saves a checkpoint for the current domain, using the supplied name
 * with dots replaced by underscores and, optionally, a timestamp appended. When executed, it first
 * sends a removal of any checkpoint with that same final name, ignoring errors, and then runs the
 * inherited save action.
 */
package com.melvetia.dpbuddy.checkpoint;

import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.ResultResponse;
import com.melvetia.dpbuddy.action.ActionCommand;
import com.melvetia.util.FilePathUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents the action to save checkpoint for the current domain
 */
public class SaveCheckpointCommand extends ActionCommand
{
    final private Log logger = LogFactory.getLog( getClass() );

    private String checkpointName;

    private RemoveCheckpointCommand removeCheckpoint;

    public SaveCheckpointCommand( String checkpointName ) {
        this( checkpointName, false );
    }

    public SaveCheckpointCommand( String suppliedCheckpointName, boolean appendTimestamp ) {
        // Normalizing happens before the timestamp is appended, so the timestamp's own characters
        // are never normalized; for example, "v1.2" becomes "v1_2".
        checkpointName = normalizeCheckpointName( suppliedCheckpointName );
        if ( !checkpointName.equals( suppliedCheckpointName ) ) {
            logger.info( String.format( "Converted supplied checkpoint name '%s' to '%s'", suppliedCheckpointName,
                checkpointName ) );
        }
        if ( appendTimestamp ) {
            checkpointName = FilePathUtils.appendTimestamp( checkpointName );
        }
        addAction( "SaveCheckpoint", "ChkName", checkpointName );
        // The removal targets the final name, including any timestamp, so it only clears a
        // checkpoint with exactly that name.
        removeCheckpoint = new RemoveCheckpointCommand( checkpointName, null, false );
        removeCheckpoint.setIgnoreErrors( true );
    }

    @Override
    public ResultResponse execute( Device device ) {
        logger.info( String.format( "Creating checkpoint '%s' ...", checkpointName ) );
        if ( removeCheckpoint != null ) {
            removeCheckpoint.execute( device );
        }
        ResultResponse result = super.execute( device );
        return result;
    }

    /**
     * Replaces every '.' with '_', so "rel.1.0" becomes "rel_1_0"; a null name throws
     * NullPointerException.
     */
    public static String normalizeCheckpointName( String checkpointName ) {
        if ( checkpointName.contains( "." ) ) {
            checkpointName = checkpointName.replace( '.', '_' );
        }
        return checkpointName;
    }

}
