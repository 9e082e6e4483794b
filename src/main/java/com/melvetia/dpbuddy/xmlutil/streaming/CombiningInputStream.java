/*
 * Presents a sequence of input streams as one stream, reading each to its end before moving to the
 * next, and logs progress every 10 MB of bytes returned. The constructor takes the iterator once
 * and read() advances it lazily, while close() iterates the Iterable a second time to close the
 * streams it yields.
 */
package com.melvetia.dpbuddy.xmlutil.streaming;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CombiningInputStream extends InputStream {

	private Log logger = LogFactory.getLog(getClass());

	private Iterable<InputStream> inputStreams;
	private Iterator<InputStream> inputStreamsIter;
	private InputStream currentInputStream;

	public CombiningInputStream(Iterable<InputStream> inputStreams) {
		this.inputStreams = inputStreams;
		inputStreamsIter = inputStreams.iterator();
		if (inputStreamsIter.hasNext()) {
			currentInputStream = inputStreamsIter.next();
		}
	}

	private long byteCounter = 0;
	private long LOGGING_SIZE = FileUtils.ONE_MB * 10;

	@Override
	public int read() throws IOException {
		if (currentInputStream == null) {
			return -1;
		}
		int c = currentInputStream.read();
		if (c == -1) {
			// When the current stream is exhausted, the loop skips through the following streams,
			// so empty ones are passed over; c stays -1 only when the iterator has nothing left.
			do {
				if (inputStreamsIter.hasNext()) {
					currentInputStream = inputStreamsIter.next();
					c = currentInputStream.read();
				} else {
					break;
				}
			} while (c == -1);
		}
		if (c != -1) {
			byteCounter++;
			if (byteCounter % LOGGING_SIZE == 0) {
				logger.info("Uploaded " + FileUtils.byteCountToDisplaySize(byteCounter));
			}
		} else {
			// At end of data, the completion message is logged only for totals above the logging
			// step, and the counter resets so a later read sequence counts from zero.
			if (byteCounter > LOGGING_SIZE) {
				logger.info("Completed uploading " + FileUtils.byteCountToDisplaySize(byteCounter));
			}
			byteCounter = 0;
		}
		return c;
	}

	/**
	 * Closes each input stream from iterator
	 */
	@Override
	public void close() throws IOException {
		for (InputStream is : inputStreams) {
			is.close();
		}
	}
}
