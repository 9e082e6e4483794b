/*
 * Validates the product license through the inherited license-manager machinery: a key file at the
 * default location is installed and checked, and without one an already installed trial is reused
 * or a new trial is issued. Each path returns a License built from the validated content. The
 * overridden validate hook runs during install and verification, rejecting expired content and
 * logging trial and near-expiry notices before the library's own checks. The nested param class
 * supplies the subject, keystores, cipher password, preferences node and trial length that the
 * base managers read.
 */
package com.melvetia.dpbuddy.license;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.util.FilePathUtils;
import com.melvetia.util.FilePreferences;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.DefaultCipherParam;
import de.schlichtherle.license.DefaultKeyStoreParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseContentException;
import de.schlichtherle.license.ftp.LicenseParam;
import de.schlichtherle.util.ObfuscatedString;

import java.io.File;
import java.util.Date;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DPBuddyLicenseManager extends DPBuddyTrialLicenseManager {

    private final Log logger = LogFactory.getLog(getClass());

    public static final String LICENSE_FILE_NAME = "dpbuddy-license";
    /**
     * Climbs four directories above the path FilePathUtils returns for the license package path,
     * and normalize collapses the ".." segments; if that path were
     * /opt/x/lib/de/schlichtherle/license, the result would be /opt/x/dpbuddy-license.
     */
    public static final String DEFAULT_LICENSE_FILE_PATH = 
        FilenameUtils.normalize(FilePathUtils.getAbsoluteFilePath("de/schlichtherle/license")+
                "/../../../../" +  LICENSE_FILE_NAME);

    /**
     * Per instance, so the trial notice is logged at most once per manager no matter how many
     * times validate runs.
     */
    private boolean trialLicenseWaringIssued=false;
    
    /**
     * License contact message.
     */
    public static final String LICENSE_CONTACT_MESSAGE =
        "Please contact us at http://vendor.example/renew-license or license@vendor.example "+
        "to renew your license.";
    
    /**
     * The base constructor rejects a param whose trial keystore settings are missing or equal to
     * the regular ones; the nested param passes because its two keystore entries differ in alias.
     */
    public DPBuddyLicenseManager() {
        super(new DPBuddyLicenseParam());
    }
    
    /**
     * Validate DPBuddy license.  Validate license file from the default location. If there is no 
     * such file, issue trial license.
     */
    public License validateDefaultLocationOrTrial() {
        LicenseContent licenseContent=null;
        File licenseFile = new File(DEFAULT_LICENSE_FILE_PATH);
        logger.debug("Attempting to load a license file from the default location at " + 
                DEFAULT_LICENSE_FILE_PATH);
        // A missing default file is not an error: the trial path runs instead, and a new trial is
        // only issued when no installed key is found.
        if (!licenseFile.exists()) {
            logger.debug("License file was not found. Checking if there is an installed trial license");
            //Before we issue a new trial license, let's check if there a installed trial license that
            //has not expired yet
            licenseContent = super.validateTrialIfExists();
            if (licenseContent==null) {
                logger.debug("There is no existing trial license. Will issue a new one.");
                licenseContent= super.issueTrialLicense();
                logger.debug("Issued a new trial license with the expiration date "+ licenseContent.getNotAfter());    
            }
            else 
                logger.debug("Found a trial license with the expiration date "+ licenseContent.getNotAfter());
            return new License(licenseContent);
        }
        else{  
            return validateLicenseFromFile(licenseFile);
        }
    }
    
    /**
     * Validate license from the specified file.
     * @param licenseFile the license file.
     */
    public License validateLicenseFromFile(File licenseFile) {
        LicenseContent licenseContent=null;
        // Unlike the default-location path, an explicitly given missing file is an error rather
        // than a fallback to trial.
        if (!licenseFile.exists()) {
            throw new LicenseException("License file '%s' was not found", 
                    licenseFile.getAbsolutePath());
        }
        try {
            logger.debug("Loading the license key from "+ licenseFile);
            licenseContent= super.install(licenseFile);
            
            
        } catch(LicenseException le) {
            // LicenseException is rethrown unchanged so messages raised in validate, such as the
            // expiry text, are not buried under the generic wrapper below.
            throw le;
        }
        
        catch (Exception e) {
            throw new LicenseException("Error validating or installing DataPowerBuddy license", 
                    e);
        }
        
        logger.debug("Successfully validated the license key file "+ licenseFile);
        return new License(licenseContent);
        
    }

    @Override
    protected synchronized void validate(final LicenseContent license)
    throws LicenseContentException {
        logger.debug("Validating the following license:\n" + createLicenseDetailsString(license));
        
        // Compares the expiry with the current time; an already expired license stops here before
        // any warning or library check.
        if (license.getNotAfter().compareTo(new Date())<0)
            throw new LicenseException("We are sorry but your license issued on %tc "+
                "expired on %tc. "+LICENSE_CONTACT_MESSAGE, license.getIssued(),
                    license.getNotAfter());
        
        // The trial notice is printed only once; the check that follows warns on every validation
        // while fewer than 604,800,000 ms (seven days) remain before expiry.
        if(isTrial(license) && trialLicenseWaringIssued==false) {
            logger.info(String.format("Note: you are using a trial DPBuddy license expiring on %tF",
                    license.getNotAfter()));
            trialLicenseWaringIssued=true;
        }
        
        //Warn users that their license is about to expire
        if (license.getNotAfter().getTime() - System.currentTimeMillis() < 
                1000 * 60 * 60 * 24 * 7)
            logger.warn(String.format("Please note that your DPBuddy license will expire on %tc. "+
                    LICENSE_CONTACT_MESSAGE,license.getNotAfter()));
        
        // The library's own checks run last, and their failure is rewrapped with the issue date.
        try {
            super.validate(license);
        } catch (LicenseContentException lce) {
            throw new LicenseException( "There was an issue validating your dpbuddy license file. The license was issued on %tc", 
                    lce, license.getIssued());
        }
    }
    
    /**
     * Builds the debug line from expiry, holder name and info, skipping null parts; a trial gives
     * something like "Expired on: <date> Issued to: <holder> Trial".
     */
    private String createLicenseDetailsString(LicenseContent license) {
        StringBuilder buf = new StringBuilder();

        //Add the expiration date first.
        buf.append("Expired on: "+ license.getNotAfter());
        
        //Name of the license holder.
        String issuedTo=null;
        X500Principal holder = license.getHolder();
        if( license.getHolder()!=null)
            issuedTo = holder.getName();
        
        if(issuedTo!=null)
            buf.append(" Issued to: "+ issuedTo);
        
        final String licenseInfo = license.getInfo();
        if(licenseInfo!=null) buf.append(" " + licenseInfo);
        
        return buf.toString();
    }
    
    
    static boolean isTrial(License license){
        return isTrial(license.getLicenseContent());
    }
    
    /**
     * A trial is recognised only by its info string, which createFTPLicenseContent sets to
     * TRIAL_LICENSE_INFO_STRING.
     */
    static boolean isTrial(LicenseContent licenseContent) {
        return DPBuddyLicenseParam.TRIAL_LICENSE_INFO_STRING.equals(licenseContent.getInfo());
    }
    
    /**
     * Clears the shared static preferences node that the param hands to the license library; it
     * touches no file.
     */
    public static void clearLicense() {
        try {
            DPBuddyLicenseParam.LICENSE_PREFERENCES_NODE.clear();
        } catch (BackingStoreException e) {
            throw new DPBuddyException(e);
        }
    }

    //LicenseParam implementation with a configurable trial expiration
    static class DPBuddyLicenseParam implements LicenseParam {

        /**
         * Returned by getSubject for the license library.
         */
        static final String SUBJECT       = "dpbuddy";
        
        static final String KEYSTORE_STORE_PWD = new ObfuscatedString(new long[] {
            -3566278840073801928L, -5017393842264037792L, -3317182331424637163L
        }).toString();
        static final String KEYSTORE_KEY_PWD = KEYSTORE_STORE_PWD;
        static final String CIPHER_KEY_PWD = new ObfuscatedString(new long[] {
            -3484342292159588116L, -6977036152640267696L, -2198184408316958166L
        }).toString();
        static final String TRIAL_KEY_PWD = new ObfuscatedString(new long[] {
            -4172588822401613425L, -3338297821623576446L, 3681943873853094158L
        }).toString();
        
        static final String KEYSTORE_RESOURCE = "/dpbuddy.ks";
        
        private static final String PREFERENCES_PATH = new ObfuscatedString(new long[] {
            -4452902996342796261L, 2694464508010876325L, -7020892116972376578L, 1919961934428003875L
        }).toString();
        
        
        /**
         * Static and shared by every param instance and by clearLicense, so clearing it affects
         * all managers in the process.
         */
        static final Preferences LICENSE_PREFERENCES_NODE = 
            new FilePreferences(null, "").node(PREFERENCES_PATH);
        
        /**
         * Default trial length read by getFTPDays; issueTrialLicense adds it to the most recent
         * midnight, so 47 gives an expiry 47 days after that midnight.
         */
        static final int TRIAL_LICENSE_EXPIRATION_DAYS=47;
        static final String TRIAL_LICENSE_INFO_STRING="Trial";
        
        private int trialExpirationDays=TRIAL_LICENSE_EXPIRATION_DAYS;

        public String getSubject() {
            return SUBJECT;
        }

        public Preferences getPreferences() {
            return LICENSE_PREFERENCES_NODE;
        }

        @Override
        public KeyStoreParam getKeyStoreParam() {
            // Regular licenses use the "dpbuddy" entry of the bundled keystore with no private-key
            // password.
            return new DefaultKeyStoreParam(
                    DPBuddyLicenseManager.class,
                            KEYSTORE_RESOURCE,
                            "dpbuddy",
                            KEYSTORE_STORE_PWD,
                            null);
        }

        public CipherParam getCipherParam() {
            return new DefaultCipherParam(CIPHER_KEY_PWD);
        }

        @Override
        public KeyStoreParam getFTPKeyStoreParam() {
            // Trial licenses use a different alias, "dpbuddy-trial", in the same keystore, with a
            // private-key password.
            return new DefaultKeyStoreParam(
                    DPBuddyLicenseManager.class,
                            KEYSTORE_RESOURCE,
                            "dpbuddy-trial",
                            KEYSTORE_STORE_PWD,
                            TRIAL_KEY_PWD);
        }

        @Override
        public int getFTPDays() {
            return trialExpirationDays;
        }
        
        /**
         * Changes the trial length only for trials issued afterwards through this param.
         */
        public void setTrialExpirationDays (int days) {
            
            this.trialExpirationDays=days;
        }

        public boolean isFTPEligible() {
            return true;
        }

        @Override
        public LicenseContent createFTPLicenseContent() {
            // The expiry is left unset here because issueTrialLicense fills it from getFTPDays,
            // and the holder is left null so the trial manager's initialize assigns its default
            // holder name; the "Trial" info is what isTrial later matches.
            LicenseContent license = new LicenseContent();
            license.setConsumerType("User");
            license.setIssued(new Date());
            license.setInfo(TRIAL_LICENSE_INFO_STRING);
            return license;
        }

        @Override
        public void removeFTPEligibility() {}

        @Override
        public void ftpGranted(LicenseContent content) {}
        

    }
}
