package com.melvetia.dpbuddy.xmlutil.streaming;

import com.melvetia.dpbuddy.xmlutil.XMLOutputProcessorHelper;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.output.support.FormatStack;
import org.jdom2.util.NamespaceStack;

/**
 * XML Output "Processor" whose task is to help split XML content into chunks.
 */
public class ExternalContentChunkingOutputProcessor extends XMLOutputProcessorHelper {

	private ElementMapper<?> elementMapper;
	/**
	 * Text chunks (String) alternate with external content objects in document order, starting and
	 * ending with text.
	 */
	List<Object> chunks = new ArrayList<Object>();

	public ExternalContentChunkingOutputProcessor(ElementMapper<?> elementMapper) {
		this.elementMapper = elementMapper;
	}

	public List<Object> getChunks() {
		return chunks;
	}

	/**
	 * Where current written chunk starts. Zero-based.
	 */
	private int startChunkPos = -1;

	@Override
	protected void printElement(Writer out, FormatStack fstack, NamespaceStack nstack, Element elt)
			throws IOException {
		// When mapped, the element's own children are not written; the external content stands in
		// for them.
		Object externalContent = elementMapper.mapElement(elt);
		if (externalContent != null) {
			nstack.push(elt);
			try {
				// processing side effect: offset where current chunk should start is set
				printOpenTag(out, fstack, nstack, elt);
				processChunk(out);
				// the element's content comes from the external content
				chunks.add(externalContent);
				printCloseTag(out, fstack, nstack, elt);
			} finally {
				nstack.pop();
			}
		} else {
			super.printElement(out, fstack, nstack, elt);
		}
	}

	public void complete(Writer out) {
		// add what is left over once XML traversing is complete
		processChunk(out);
	}

	/**
	 * out must return everything written so far from toString. Example: after "<a><b>" is written
	 * and startChunkPos is -1, the chunk is "<a><b>" and the next chunk starts at 6.
	 */
	private void processChunk(Writer out) {
		String chunk = out.toString();
		// chunk does not start at the beginning of the buffer
		if (startChunkPos >= 0) {
			chunk = chunk.substring(startChunkPos);
		}
		startChunkPos = out.toString().length();
		chunks.add(chunk);
	}
}
