/*
 * Interface with no members, so implementers have nothing to provide.
 */
package com.melvetia.propmanagement;

public interface PropSource {
}
