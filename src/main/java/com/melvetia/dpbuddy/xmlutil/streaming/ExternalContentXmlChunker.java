/*
 * Serializes a document compactly while swapping the content of mapped elements for their mapped
 * input streams, giving an ordered list of streams that together read as the full XML. The output
 * processor collects text pieces and mapped streams in document order, and the text pieces are
 * then turned into UTF-8 streams.
 */
package com.melvetia.dpbuddy.xmlutil.streaming;

import com.melvetia.dpbuddy.DPBuddyException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.output.StringBuilderWriter;
import org.jdom2.Document;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Chunks an XML Document containing 'holes' in it (marker elements to inject external content) into list of InputStreams.
 */
public class ExternalContentXmlChunker {

	public static List<InputStream> chunk(Document xmlDoc, ElementMapper<InputStream> eltToInputStream) {
		Format format = Format.getCompactFormat();
		format.setOmitDeclaration(true);
		ExternalContentChunkingOutputProcessor chunker = new ExternalContentChunkingOutputProcessor(eltToInputStream);
		XMLOutputter outputter = new XMLOutputter(format, chunker);
		StringBuilderWriter writer = new StringBuilderWriter();
		try {
			outputter.output(xmlDoc.getRootElement(), writer);
		} catch (IOException e) {
			throw new DPBuddyException(e);
		}
		// For <a><b/></a> with b mapped, the chunks are "<a><b>", b's stream, then this call's
		// trailing "</b></a>".
		chunker.complete(writer);
		return chunksToInputStreams(chunker.getChunks());
	}

	private static List<InputStream> chunksToInputStreams(Iterable<Object> chunks) {
		List<InputStream> inputStreams = new ArrayList<InputStream>();
		for (Object chunk : chunks) {
			if (chunk instanceof InputStream) {
				inputStreams.add((InputStream) chunk);
			} else {
				ByteArrayInputStream bais = new ByteArrayInputStream(chunk.toString().getBytes(StandardCharsets.UTF_8));
				inputStreams.add(bais);
			}
		}
		return inputStreams;
	}

}
