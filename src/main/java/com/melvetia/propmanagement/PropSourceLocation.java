package com.melvetia.propmanagement;

/**
 * Where a property came from. Marker type with no members.
 */
public interface PropSourceLocation {
}
