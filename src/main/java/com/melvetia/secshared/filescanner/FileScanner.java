/*
 * Walks Ant file sets built from include and exclude patterns and detects each file's crypto
 * format with CryptoFileUtil. It then hands the file to the keystore, certificate or private-key
 * reader. Every item read is stamped with the file, its detected type, a FILE or KEYSTORE location
 * and the host, and the per-file SecInfo results are collected and counted in the log. The
 * password holder and the readKeys flag are shared settings passed to the keystore and key
 * readers, and the name patterns reach only the keystore reader.
 */
package com.melvetia.secshared.filescanner;

import com.melvetia.secshared.CryptoItem;
import com.melvetia.secshared.keystore.KeystoreReader;
import com.melvetia.secshared.location.LocationType;
import com.melvetia.secshared.secinfo.SecInfo;
import com.melvetia.secshared.secret.SecKey;
import com.melvetia.secshared.secret.SecKeyReader;
import com.melvetia.util.AntUtils;
import com.melvetia.util.UrlUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.types.FileSet;
import org.kse.crypto.filetype.CryptoFileType;
import org.kse.crypto.filetype.CryptoFileUtil;

@NoArgsConstructor
@Accessors(fluent = true, chain = true)
public class FileScanner {
    private final Log logger = LogFactory.getLog(getClass());

    private final CertFileReader certReader = new CertFileReader();
    private final SecKeyReader secKeyReader = new SecKeyReader();
    private final KeystoreReader keystoreReader = new KeystoreReader();
    @Getter
    @Setter
    private CryptoPasswordHolder passwordHolder = new CryptoPasswordHolder();
    /**
     * Passed only to the keystore and key readers; certificate files are read the same way
     * whatever its value.
     */
    @Getter
    @Setter
    private boolean readKeys = true;

    /**
     * Replaces the default holder; the argument is stored as given.
     */
    public FileScanner(CryptoPasswordHolder passwordHolder) {
        this.passwordHolder = passwordHolder;
    }

    public List<SecInfo> scanFiles(File dir, String includes, String excludes) {
        return scanFiles(dir, includes, excludes, null);
    }

    public List<SecInfo> scanFiles(File dir, String includes, String excludes, String namePatternsString) {
        FileSet fileSet = AntUtils.createFileSet(dir, includes, excludes);
        return scanFiles(fileSet, namePatternsString);
    }

    private List<SecInfo> scanFiles(FileSet fileSet, String namePatternsString) {
        return scanFiles(Collections.singletonList(fileSet), namePatternsString);
    }

    // read all matching files and collect their crypto items
    private List<SecInfo> scanFiles(List<FileSet> fileSets, String namePatternsString) {
        List<SecInfo> secInfos = new ArrayList<>();
        // All matching files are gathered before any is read, so the summary counts every matched
        // file, including ones that are skipped or yield no items.
        List<File> certOrKeyFiles = findMatchingFiles(fileSets);
        int pubCount = 0;
        int secretCount = 0;
        for (File file : certOrKeyFiles) {
            SecInfo secInfo = processFile(file, namePatternsString);
            // Only files whose type detection failed come back null. Unknown formats yield an
            // empty SecInfo, which is still added.
            if (secInfo != null) {
                pubCount += secInfo.certs().size();
                secretCount += secInfo.secKeys().size();
                secInfos.add(secInfo);
            }
        }

        // The summary is logged only when at least one file matched. scanFile below logs even for
        // a null result, with zero counts.
        if (certOrKeyFiles.size() > 0) {
            logger.info(String.format("Found %d cert(s) and %d key(s) in %d matching file(s)",
                    pubCount, secretCount, certOrKeyFiles.size()));
        }

        return secInfos;
    }

    // read a single file and collect its crypto items
    public SecInfo scanFile(File file, String namePatternsString) {
        SecInfo secInfo = processFile(file, namePatternsString);
        int pubCount = 0;
        int secretCount = 0;
        if (secInfo != null) {
            pubCount += secInfo.certs().size();
            secretCount += secInfo.secKeys().size();
        }

        logger.info(String.format("Found %d cert(s) and %d key(s) in the file '%s'",
                pubCount, secretCount, file.getPath()));
        return secInfo;
    }

    private SecInfo processFile(File file, String namePatternsString) {
        // Starting from an empty SecInfo keeps the stamping loop below working for unknown formats
        // and for key files whose reader returns null.
        SecInfo secInfo = new SecInfo();
        CryptoFileType fileType;
        try {
            fileType = CryptoFileUtil.detectFileType(file);
        } catch (IOException e) {
            logger.warn(String.format("Unable to open file '%s', ignoring it. Exception: '%s'", file.getAbsolutePath(),
                    e.toString()));
            return null;
        }

        LocationType locationType = LocationType.FILE;
        // A read error thrown by the certificate reader is not caught here, so it leaves
        // processFile and stops a scanFiles run.
        switch(fileType) {
            case JCEKS_KS:
            case JKS_KS:
            case PKCS12_KS:
            case BKS_KS:
            case BKS_V1_KS:
            case BCFKS_KS:
            case UBER_KS:
                locationType = LocationType.KEYSTORE;
                secInfo = keystoreReader.collectCertsInfo(file, fileType, passwordHolder, namePatternsString, readKeys);
                break;
            case CERT:
                secInfo = certReader.collect(file, fileType);
                break;
            case ENC_PKCS8_PVK:
            case UNENC_PKCS8_PVK:
            case ENC_OPENSSL_PVK:
            case UNENC_OPENSSL_PVK:
            case ENC_MS_PVK:
            case UNENC_MS_PVK:
            {
                // The key reader gets the password holder and readKeys. A null result leaves the
                // empty SecInfo created above in place.
                SecKey secKey = secKeyReader.read(file, fileType, passwordHolder, readKeys);
                if (secKey != null) {
                    secInfo = new SecInfo();
                    secInfo.secKeys().add(secKey);
                }
            }
            break;
            default:
                logger.info(String.format("Skipping file '%s', type '%s', unknown crypto format", file.getAbsolutePath(),
                        fileType.toString()));
        }

        // set the location fields on every item read from the file
        List<CryptoItem> cryptoItems = secInfo.cryptoItems();
        // Values set here replace any the readers assigned, such as CertFileReader's own file and
        // FILE location, so items from keystores always carry KEYSTORE.
        for (CryptoItem cryptoItem: cryptoItems) {
            cryptoItem
                .file(file)
                .fileType(fileType)
                .locationType(locationType)
                .host(UrlUtils.getHost())
            ;
        }

        return secInfo;
    }

    private List<File> findMatchingFiles(List<FileSet> fileSets) {
        List<File> files = new ArrayList<>();
        for (FileSet fileset : fileSets) {
            DirectoryScanner dirScanner = fileset.getDirectoryScanner();
            // getIncludedFiles returns paths relative to the scanner's base directory, and each is
            // joined back onto it. Files are listed file set by file set, in the order the scanner
            // returns them.
            String[] matchedFiles = dirScanner.getIncludedFiles();
            for (String matchedFile : matchedFiles) {
                File file = new File(dirScanner.getBasedir(), matchedFile);
                files.add(file);
            }
        }

        return files;
    }
}
