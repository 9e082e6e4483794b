/*
 * Describes one text-table column by header, width, optional printf format and optional
 * derived-value producer, and ListBuilder collects such columns in order. Lombok's fluent, chained
 * accessors let setters be chained.
 */
package com.melvetia.reportframework;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true, fluent = true)		
public class TextCol {
	private String header;
	/**
	 * A negative width makes the renderer size the column from the data.
	 */
	private int width;
	/**
	 * When null, the renderer picks a pattern from each value's type.
	 */
	private String format;
	private String headerFormat;
	// TODO: better naming
	private DerivedFieldProducer derivedFieldProducer;
	
	public TextCol(String header, int width, String format) {
		this.header = header;
		this.width = width;
		this.format = format;
	}

	public TextCol(String header, int width) {
		this(header, width, null);
	}
	
	@EqualsAndHashCode
	@ToString
	public static class ListBuilder {
		@Getter
		@Setter
		@Accessors(chain = true, fluent = true)		
		private List<TextCol> cols = new ArrayList<>();

		public ListBuilder add(String header, int width) {
			cols.add(new TextCol(header, width));
			
			return this;
		}
		
		public ListBuilder add(String header, int width, DerivedFieldProducer producer) {
			TextCol col = new TextCol(header, width).derivedFieldProducer(producer);
			cols.add(col);
			
			return this;
		}
		
		public ListBuilder add(String header, int width, String format) {
			cols.add(new TextCol(header, width, format));
			
			return this;
		}
		
		/**
		 * Headers in the order the columns were added.
		 */
		public List<String> headers() {
			List<String> headers = new ArrayList<>();
			for (TextCol col : cols) {
				headers.add(col.header());
			}
			
			return headers;
		}
		
	}
}
