/*
 * Computes one extra value from a report row; usable as a lambda.
 */
package com.melvetia.reportframework;

@FunctionalInterface
public interface DerivedFieldProducer {
    public Object deriveField(ReportRow row);
}
