package com.melvetia.dpbuddy.license;

import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseManager;
import de.schlichtherle.license.LicenseNotary;
import de.schlichtherle.license.ftp.LicenseParam;
import de.schlichtherle.util.ObfuscatedString;

import java.util.Calendar;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

public class DPBuddyTrialLicenseManager extends LicenseManager {

    private static final String FTP_KEYSTORE_PARAM = new ObfuscatedString(new long[] {
        6540942263743768505L, -6059958959638303164L, 6377465279464853391L
    }).toString();
    private static final String EQUAL_KEY_STORE_PARAMS = new ObfuscatedString(new long[] {
        5508595700258006979L, 4658549383733098011L, 4696761698113697678L, 7544341226212718087L, 8821059208312938461L, 302546095417378367L, 4227466611521490562L, -1772332321125311578L
    }).toString();
    
    
    
    //Notary for trial licenses
    private LicenseNotary ftpNotary;
    
    
    //Holder name assigned to licenses that have no holder
    private static final String CN_FTP_USER = CN +
            Resources.getString(new ObfuscatedString(new long[] {
            -6534999889298787160L, -4220048377725910008L
        }).toString());
    
    /**
     * Creates a new instance which is not initialized with any parameter.
     *
     * @see #setLicenseParam(de.schlichtherle.license.LicenseParam)
     */
    protected DPBuddyTrialLicenseManager() {
    }

    /**
     * Creates a new instance which is initialized with the given {@code param}.
     *
     * @see #setLicenseParam(de.schlichtherle.license.LicenseParam)
     */
    public DPBuddyTrialLicenseManager(LicenseParam param) {
        // The private variant is called so that an overriding setLicenseParam cannot run while the
        // object is still being constructed.
        setLicenseParam0(param);
    }

    /**
     * Sets the given license parameters.
     *
     * @param param the license parameters; must be a
     *        {@link de.schlichtherle.license.ftp.LicenseParam}.
     * @throws NullPointerException if there is no
     *        {@link LicenseParam#getFTPKeyStoreParam() ftpKeyStoreParam}.
     * @throws IllegalArgumentException if the
     *        {@link LicenseParam#getFTPKeyStoreParam() ftpKeyStoreParam} equals the
     *        {@link LicenseParam#getKeyStoreParam() keyStoreParam}.
     * @see #getLicenseParam()
     */
    @Override
    public synchronized void setLicenseParam(de.schlichtherle.license.LicenseParam param) {
        setLicenseParam0(param);
    }

    private void setLicenseParam0(de.schlichtherle.license.LicenseParam param) {
        // Throws ClassCastException unless param is the ftp LicenseParam subtype.
        LicenseParam ftpLicenseParam = (LicenseParam) param;
        KeyStoreParam ftpKeyStoreParam = ftpLicenseParam.getFTPKeyStoreParam();
        if (ftpKeyStoreParam == null)
            throw new NullPointerException(FTP_KEYSTORE_PARAM);
        // Trial and regular licenses have to be signed with different keystore params.
        if (ftpKeyStoreParam.equals(ftpLicenseParam.getKeyStoreParam()))
            throw new IllegalArgumentException(EQUAL_KEY_STORE_PARAMS);
        super.setLicenseParam(ftpLicenseParam);

    }

    /**
     * Issues a new trial license and then installs it.
     *
     * @return the installed trial license content.
     * @throws LicenseException if the license cannot be created or installed.
     */
    
    LicenseContent issueTrialLicense() {
        LicenseParam param = (LicenseParam) getLicenseParam();
        // The trial notary is used for both creating and installing the trial.
        LicenseNotary ftpNotary = getFTPLicenseNotary();
        LicenseContent content = param.createFTPLicenseContent();
        content.setNotAfter(ftpNotAfter(param.getFTPDays()));
        // The current separator is saved so that the finally block restores it even when create or
        // install fails.
        String currentSystemLineSeparator = System.getProperty("line.separator");
        try {
            // Use Unix line breaks while creating and installing the license.
            System.setProperty("line.separator", "\n");
            content = install(create(content, ftpNotary), ftpNotary);
        } catch (Exception e) {
            throw new LicenseException("Error validating or installing DataPowerBuddy license", e);
        } finally {
            System.setProperty("line.separator", currentSystemLineSeparator);
        }
        // The eligibility and grant hooks run only after a successful install.
        param.removeFTPEligibility();
        param.ftpGranted(content);

        return content;
    }

    
    /**
     * Validates an installed trial.
     * 
     * If there is no installed license key, return null.
     * 
     * If trial exists and it can be validated, return its license content.
     *  
     * 
     * @throws LicenseException if the installed license cannot be verified.
     */
    public LicenseContent validateTrialIfExists() {
        LicenseContent license = null;
        // A null key means nothing is installed, and null is returned without verifying.
        byte[] key = getLicenseKey();
        if (key != null) {
            try {
                // The installed key is verified with the trial notary.
                license = super.verify(getFTPLicenseNotary());
            } catch (LicenseException dpBuddyLicenseException) {
                throw dpBuddyLicenseException;
            } catch (Exception ex) {
                throw new LicenseException("We found an installed license, but there "
                        + "was a problem decrypting it. Please make sure that "
                        + "'dpbuddy.license.file' points to a valid license key file.", ex);
            }
        }
        
        return license;
    }
    
    /**
     * Assigns the trial holder name to license content without a holder
     * before initializing it.
     *
     * @param content the {@link LicenseContent}.
     */
    @Override
    protected synchronized void initialize(LicenseContent content) {
        // Only content without a holder is changed. A holder that is already set is kept.
        if (content.getHolder() == null)
            content.setHolder(new X500Principal(CN_FTP_USER));
        super.initialize(content);
    }

    /**
     * Returns the license notary to be used for FTP licensing.
     *
     * @return the license notary to be used for FTP licensing.
     */
    protected synchronized LicenseNotary getFTPLicenseNotary() {
        // Created on first use and then reused. The method is synchronized so that concurrent
        // callers share a single notary.
        if (ftpNotary == null)
            ftpNotary = new LicenseNotary(((LicenseParam) getLicenseParam()).getFTPKeyStoreParam());
        return ftpNotary;
    }

    /**
     * Returns the &quot;not after&quot; date and time for the FTP release.
     *
     * @param ftpDays the number of days to add to midnight.
     * @return the &quot;not after&quot; date and time for the FTP release.
     */
    protected Date ftpNotAfter(int ftpDays) {
        // Get the current calendar time.
        Calendar cal = Calendar.getInstance();
        // Set the time to midnight.
        cal.setTime(midnight());
        // Add the FTP days.
        cal.add(Calendar.DAY_OF_MONTH, ftpDays);
        // Return the date and time result.
        return cal.getTime();
    }

}
