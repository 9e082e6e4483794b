package com.melvetia.dpbuddy.license;

import de.schlichtherle.license.LicenseContent;

/**
 * Represents the license object.
 */
public final class License {
	////////////////////////////////////////////////////////////////////////////
	//
	// Private Members
	//
	////////////////////////////////////////////////////////////////////////////
	private final LicenseContent licenseContent;

	/**
	 * License Constructor.
	 * @param licenseContent
	 */
	License(LicenseContent licenseContent) {
		// The constructor is package-private, so only this package creates License instances, and
		// the content is held as given.
		this.licenseContent = licenseContent;
	}

	/**
	 * Retrieves the license content
	 * @return the license content
	 */
	LicenseContent getLicenseContent() {
		return this.licenseContent;
	}
}
