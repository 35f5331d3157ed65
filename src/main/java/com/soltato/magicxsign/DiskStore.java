/*
 * Keeps an in-memory list of certificates found under a root directory and reads, writes, updates
 * and overwrite-deletes their certificate and key files. load stores the family bits, PKI type and
 * key usage, clears the list and calls scanCerts. scanCerts walks the NPKI, PPKI, GPKI and MPKI
 * subtrees and, through scanDir and addCertList, appends one CertFile per matching certificate
 * file. The index-based methods refer to positions in that list, so they only mean something after
 * a load. The write methods build the same layouts the scan reads, so a stored certificate is
 * found by a later load with matching settings.
 */
package com.soltato.magicxsign;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.Random;
import java.util.regex.Pattern;

public final class DiskStore {
    /**
     * Base of every path this class builds, as rootPath + "/" + family directory. It starts as "/"
     * and load replaces it only with a non-empty value.
     */
    private String rootPath = "/";
    /**
     * Bitmask of families to scan, as the scanCerts comments mark them: 1 NPKI, 2 GPKI, 4 PPKI, 8
     * MPKI. addCertList also tests bit 2, and equality with exactly 8, to pick which file names
     * count as certificates.
     */
    private int certTypeFlags = 0;
    /**
     * Selects the directory layout inside each family. For GPKI, 1 to 3 pick the subdirectory. For
     * NPKI and PPKI, 1 means a fixed subdirectory, 2 means each child directory, and any other
     * value means each child's "user" directory. 3 also switches to the fixed signCert.der and
     * kmCert.der names. CertFile reads this field live, not a copy.
     */
    private int pkiType = 0;
    /**
     * 1 selects the signing files (_sig.cer, signCert.der); any other value selects the
     * key-management files (_env.cer, kmCert.der).
     */
    private int keyUsage = 0;

    /**
     * Null until the first load. load and close empty it, and release sets it back to null. The
     * public index arguments are positions in this list, and deleteCert shifts every later entry
     * down by one.
     */
    private LinkedList<CertFile> certList = null;

    /**
     * Drops the list after emptying it, so getCertCount returns 0 and readCert, readPriKey and
     * updateKey return null or false until load runs again.
     */
    public final void release() {
        this.close();
        this.certList = null;
    }

    /**
     * The settings are stored before scanning because scanCerts, scanDir, addCertList and CertFile
     * all read these fields. The returned value is scanCerts' result. A null or empty rootPath
     * keeps the previous root.
     */
    public final synchronized boolean load(int certTypeFlags, int pkiType, int keyUsage, String rootPath) throws Exception {
        MagicXSign_Exception.trace("MagicXSign_DISK", "Load", 1, 101);
        this.certTypeFlags = certTypeFlags;
        this.pkiType = pkiType;
        this.keyUsage = keyUsage;

        boolean bRet = false;
        // Emptying the reused list first keeps a second load from appending duplicates of entries
        // from the previous scan.
        if (this.certList != null)
            this.certList.clear();
        else
            this.certList = new LinkedList<>();

        if (rootPath != null && rootPath.length() > 0) {
            MagicXSign_Exception.trace("MagicXSign_DISK", "rootPath=" + rootPath, 2, 101);
            this.rootPath = rootPath;
        }
        bRet = this.scanCerts();
        MagicXSign_Exception.trace("MagicXSign_DISK", "bRet=" + bRet, 2, 101);
        MagicXSign_Exception.trace("MagicXSign_DISK", "Load", 3, 101);

        return bRet;
    }

    /**
     * Keeps the list object, so later index calls reach LinkedList.get and throw
     * IndexOutOfBoundsException instead of returning null.
     */
    public final synchronized void close() {
        if (this.certList != null) {
            this.certList.clear();
        }
    }

    /**
     * Returns 0 before any load and after release, since certList is null then.
     */
    public final synchronized int getCertCount() throws Exception {
        MagicXSign_Exception.trace("MagicXSign_DISK", "GetCertCount", 1, 101);
        int count = 0;
        if (this.certList != null)
            count = this.certList.size();
        MagicXSign_Exception.trace("MagicXSign_DISK", "Count=" + count, 2, 101);
        MagicXSign_Exception.trace("MagicXSign_DISK", "GetCertCount", 3, 101);

        return count;
    }

    /**
     * Creates the directory tree if needed, then writes data to rootPath/fileName, replacing any
     * existing contents. Every exception is caught and reported with 2503, including a failed
     * mkdirs and a null data array, and false is returned, so callers only need to check the
     * boolean.
     */
    private static boolean writeFile(String rootPath, String fileName, byte[] data) throws Exception {
        MagicXSign_Exception.trace("MagicXSign_DISK", "WriteFile", 1, 101);
        boolean bRet = false;

        try {
            File fpTemp = new File(rootPath);

            MagicXSign_Exception.trace("MagicXSign_DISK", "Path=" + rootPath + ", FileName=" + fileName, 2, 101);
            // exists is tested first because mkdirs returns false for a directory that is already
            // there, which would otherwise count as a failure.
            if (!fpTemp.exists() && !fpTemp.mkdirs()) {
                throw new Exception("File Path is not invalid");
            }
            // try-with-resources closes the stream even when write throws, before the catch below
            // reports it.
            try (FileOutputStream fos = new FileOutputStream((rootPath + "/" + fileName))) {
                fos.write(data, 0, data.length);
                fos.flush();
            }
            bRet = true;
        } catch (Exception e) {
            MagicXSign_Exception.reportError("MagicXSign_DISK", 2503, e.getMessage(), 2, 301);
        }
        MagicXSign_Exception.trace("MagicXSign_DISK", "WriteFile", 3, 101);

        return bRet;
    }

    // NPKI,PPKI용 저장.
    public final synchronized boolean writeCertByOrg(String certStoreName, String certDirName, int pkiType, int keyUsage, byte[] cert, byte[] key, boolean bNpki) throws Exception {
        StringBuffer sbPath = new StringBuffer();
        sbPath.append(this.rootPath);
        sbPath.append("/");
        if (bNpki == true)
            sbPath.append("NPKI");
        else
            sbPath.append("PPKI");
        sbPath.append("/");
        sbPath.append(certStoreName);
        // The pkiType 3 layout, store/user/certDir, is the one scanDir and addCertList walk:
        // scanDir enters each store's "user" entry, and addCertList recurses into the certificate
        // directory.
        if (pkiType == 3) {
            sbPath.append("/");
            // findEntryName keeps an existing "User" or "USER" entry under its real name. When the
            // store directory is missing it falls back to "user", and writeFile then creates it.
            sbPath.append(findEntryName(sbPath.toString(), "user"));
            sbPath.append("/");
            sbPath.append(certDirName);
        }
        if (keyUsage == 1) {    //For 전자서명
            if (writeFile(sbPath.toString(), "signCert.der", cert) == false) {
                MagicXSign_Exception.reportError("MagicXSign_DISK", 2503, "Write Sign Cert is Failed", 2, 301);
                return false;
            }
            if (writeFile(sbPath.toString(), "signPri.key", key) == false) {
                MagicXSign_Exception.reportError("MagicXSign_DISK", 2506, "Write Sign Key is Failed", 2, 301);
                return false;
            }
        } else {    //For 키관리
            if (writeFile(sbPath.toString(), "kmCert.der", cert) == false) {
                MagicXSign_Exception.reportError("MagicXSign_DISK", 2503, "Write Km Cert is Failed", 2, 301);
                return false;
            }
            if (writeFile(sbPath.toString(), "kmPri.key", key) == false) {
                MagicXSign_Exception.reportError("MagicXSign_DISK", 2506, "Write Km Key is Failed", 2, 301);
                return false;
            }
        }

        return true;
    }

    // GPKI 용 저장.
    public final synchronized boolean writeCertByCn(String certStoreName, int pkiType, int keyUsage, byte[] cert, byte[] key) throws Exception {
        StringBuffer sbPath = new StringBuffer();
        sbPath.append(this.rootPath);
        sbPath.append("/");
        sbPath.append("GPKI");
        sbPath.append("/");
        // With a pkiType outside 1 to 3 no subdirectory is appended, so the files land directly in
        // GPKI/, where the GPKI scan does not look.
        switch (pkiType) {
            case 1:
                sbPath.append("Goverment of Korea");
                break;
            case 2:
                sbPath.append("certificate");
                sbPath.append("/");
                sbPath.append("class1");
                break;
            case 3:
                sbPath.append("certificate");
                sbPath.append("/");
                sbPath.append("class2");
                break;
        }
        if (keyUsage == 1) {    //For 전자서명
            if (writeFile(sbPath.toString(), (certStoreName + "_sig.cer"), cert) == false) {
                MagicXSign_Exception.reportError("MagicXSign_DISK", 2503, "Write Sig Cert is Failed", 2, 301);
                return false;
            }
            if (writeFile(sbPath.toString(), (certStoreName + "_sig.key"), key) == false) {
                MagicXSign_Exception.reportError("MagicXSign_DISK", 2506, "Write Sig Key is Failed", 2, 301);
                return false;
            }
        } else {    //For 키관리
            if (writeFile(sbPath.toString(), (certStoreName + "_env.cer"), cert) == false) {
                MagicXSign_Exception.reportError("MagicXSign_DISK", 2503, "Write Env Cert is Failed", 2, 301);
                return false;
            }
            if (writeFile(sbPath.toString(), (certStoreName + "_env.key"), key) == false) {
                MagicXSign_Exception.reportError("MagicXSign_DISK", 2506, "Write Env Key is Failed", 2, 301);
                return false;
            }
        }

        return true;
    }

    // MPKI 용 저장.
    public final synchronized boolean writeMpkiCert(String certName, int pkiType, int keyUsage, byte[] cert, byte[] key) throws Exception {
        StringBuffer sbPath = new StringBuffer();
        sbPath.append(this.rootPath);
        sbPath.append("/");
        sbPath.append("MPKI");
        sbPath.append("/");
        if (pkiType == 3) { //개인
            sbPath.append(findEntryName(sbPath.toString(), "user"));
            sbPath.append("/");
            sbPath.append(certName);
            if (keyUsage == 1) {    //For 전자서명
                if (writeFile(sbPath.toString(), "signCert.der", cert) == false) {
                    MagicXSign_Exception.reportError("MagicXSign_DISK", 2503, "Write Sign Cert is Failed", 2, 301);
                    return false;
                }
                if (writeFile(sbPath.toString(), "signPri.key", key) == false) {
                    MagicXSign_Exception.reportError("MagicXSign_DISK", 2506, "Write Sign Key is Failed", 2, 301);
                    return false;
                }
            } else {    //For 키관리
                if (writeFile(sbPath.toString(), "kmCert.der", cert) == false) {
                    MagicXSign_Exception.reportError("MagicXSign_DISK", 2503, "Write Km Cert is Failed", 2, 301);
                    return false;
                }
                if (writeFile(sbPath.toString(), "kmPri.key", key) == false) {
                    MagicXSign_Exception.reportError("MagicXSign_DISK", 2506, "Write Km Key is Failed", 2, 301);
                    return false;
                }
            }
        } else {
            // No per-certificate directory here, so all org certificates share MPKI/org. This is
            // why deleteFiles treats these entries as shared and deletes only files matching their
            // name.
            sbPath.append(findEntryName(sbPath.toString(), "org"));
            if (keyUsage == 1) {    //For 전자서명
                if (writeFile(sbPath.toString(), (certName + "_sig.cer"), cert) == false) {
                    MagicXSign_Exception.reportError("MagicXSign_DISK", 2503, "Write Sig Cert is Failed", 2, 301);
                    return false;
                }
                if (writeFile(sbPath.toString(), (certName + "_sig.key"), key) == false) {
                    MagicXSign_Exception.reportError("MagicXSign_DISK", 2506, "Write Sig Key is Failed", 2, 301);
                    return false;
                }
            } else {    //For 키관리
                if (writeFile(sbPath.toString(), (certName + "_env.cer"), cert) == false) {
                    MagicXSign_Exception.reportError("MagicXSign_DISK", 2503, "Write Env Cert is Failed", 2, 301);
                    return false;
                }
                if (writeFile(sbPath.toString(), (certName + "_env.key"), key) == false) {
                    MagicXSign_Exception.reportError("MagicXSign_DISK", 2506, "Write Env Key is Failed", 2, 301);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The entry is removed from the list before its files are wiped, and every later index drops
     * by one. false is returned only for an empty list. An index out of range makes
     * LinkedList.remove throw IndexOutOfBoundsException.
     */
    public final synchronized boolean deleteCert(int index) throws Exception {
        boolean bRet = false;

        if (!this.certList.isEmpty()) {
            CertFile certfile = this.certList.remove(index);
            certfile.deleteFiles();
            bRet = true;
        }

        return bRet;
    }

    private static boolean fileExists(String path) throws Exception {
        File file = new File(path);
        if (file.exists()) {
            return true;
        }

        return false;
    }

    /**
     * Returns four paths: [0] signing certificate, [1] signing key, [2] key-management
     * certificate, [3] key-management key. fileType 2 resolves to the key path because getFilePath
     * treats any fileType other than 4 as a key. The signing pair is required: a missing file
     * throws error 2500. The key-management pair is optional and comes back as null. Before any
     * load, all four slots are null.
     */
    public final synchronized String[] getCertFilePath(int index) throws Exception {
        String path[] = new String[4];

        if (this.certList != null) {
            CertFile item = this.certList.get(index);

            // A null path from getFilePath makes new File throw, which this catch turns into the
            // same 2500 error as a missing file.
            try {
                path[0] = item.getFilePath(1, 4);
                if (DiskStore.fileExists(path[0]) == false)
                    throw new MagicXSign_Exception("ReadCertPath Failed", 2500);

                path[1] = item.getFilePath(1, 2);
                if (DiskStore.fileExists(path[1]) == false)
                    throw new MagicXSign_Exception("ReadCertPath Failed", 2500);

            } catch (Exception e) {
                throw new MagicXSign_Exception("ReadCertPath Failed", 2500);
            }
            // If either key-management lookup throws, both slots [2] and [3] are cleared together.
            try {
                path[2] = item.getFilePath(2, 4);
                if (DiskStore.fileExists(path[2]) == false)
                    path[2] = null;

                path[3] = item.getFilePath(2, 2);
                if (DiskStore.fileExists(path[3]) == false)
                    path[3] = null;
            } catch (Exception e) {
                path[2] = null;
                path[3] = null;
            }
        }

        return path;
    }

    /**
     * keyType 0 means both certificates must be readable. It returns the signing certificate
     * bytes, and null if the key-management one is missing. For example, with signCert.der present
     * and kmCert.der absent, readFile returns null for the second and data stays null. Any other
     * keyType reads that one certificate, with fileType 4, directly.
     */
    public final synchronized byte[] readCert(int index, int keyType) throws Exception {
        byte[] data = null;

        if (this.certList != null) {
            CertFile item = this.certList.get(index);

            // 0: 전자서명, 키관리 인증서가 모두 있어야 함
            if (keyType == 0) {
                try {
                    byte[] signcert = item.readFile(1, 4);
                    byte[] kmcert = item.readFile(2, 4);

                    if (signcert != null && kmcert != null)
                        data = signcert;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                data = item.readFile(keyType, 4);
            }
        }

        return data;
    }

    /**
     * Same rule as readCert, with fileType 1: keyType 0 returns the signing key only when the
     * key-management key can also be read.
     */
    public final synchronized byte[] readPriKey(int index, int keyType) throws Exception {
        byte[] data = null;

        if (this.certList != null) {
            CertFile item = this.certList.get(index);
            if (keyType == 0) {
                try {
                    byte[] signKey = item.readFile(1, 1);
                    byte[] kmKey = item.readFile(2, 1);

                    if (signKey != null && kmKey != null)
                        data = signKey;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                data = item.readFile(keyType, 1);
            }
        }

        return data;
    }

    /**
     * keyType 0 is mapped to 1, so the signing key is rewritten. CertFile.writeFile only writes to
     * an existing writable file, so this never creates a missing key file, and it returns false
     * then.
     */
    public final synchronized boolean updateKey(int index, int keyType, byte[] data) throws Exception {
        if (this.certList != null) {
            CertFile item = this.certList.get(index);
            if (keyType == 0)
                keyType = 1;
            return item.writeFile(keyType, 1, data);
        }
        return false;
    }

    /**
     * Families run in the order NPKI, PPKI, GPKI, MPKI, and entries are appended in that order,
     * which fixes their indexes. Each family whose top directory exists overwrites bRet. The
     * result is therefore that of the last requested family actually present. A missing family
     * directory leaves the earlier result unchanged.
     */
    private synchronized boolean scanCerts() throws Exception {
        boolean bRet = false;

        MagicXSign_Exception.trace("MagicXSign_DISK", "makeCertList", 1, 101);
        if ((this.certTypeFlags & 1) == 1) { // NPKI
            StringBuffer sb = new StringBuffer();
            sb.append(this.rootPath);
            sb.append("/");
            sb.append("NPKI");
            sb.append("/");
            MagicXSign_Exception.trace("MagicXSign_DISK", "Path=" + sb.toString(), 2, 101);
            File file = new File(sb.toString());

            if (file.exists() == true) {
                bRet = this.scanDir(1, file);
            }
        }

        if ((this.certTypeFlags & 4) == 4) { // PPKI
            StringBuffer sb = new StringBuffer();
            sb.append(this.rootPath);
            sb.append("/");
            sb.append("PPKI");
            sb.append("/");
            MagicXSign_Exception.trace("MagicXSign_DISK", "Path=" + sb.toString(), 2, 101);
            File file = new File(sb.toString());

            if (file.exists() == true) {
                bRet = this.scanDir(4, file);
            }
        }

        if ((this.certTypeFlags & 2) == 2) { // GPKI
            StringBuffer sb = new StringBuffer();
            sb.append(this.rootPath);
            sb.append("/");
            sb.append("GPKI");
            sb.append("/");
            MagicXSign_Exception.trace("MagicXSign_DISK", "Path=" + sb.toString(), 2, 101);
            File file = new File(sb.toString());
            if (file.exists() == true) {
                File fileTemp = null;
                switch (this.pkiType) {
                    case 1:
                        fileTemp = new File(file.toString() + "/" + "Goverment of Korea");
                        break;
                    case 2:
                        fileTemp = new File(file.toString() + "/" + "certificate" + "/" + "class1");
                        break;
                    case 3:
                        fileTemp = new File(file.toString() + "/" + "certificate" + "/" + "class2");
                        break;
                }
                // A pkiType outside 1 to 3 leaves fileTemp null and counts as a failed GPKI scan.
                // The directory names here must match the ones writeCertByCn writes to.
                if ((fileTemp == null) || (fileTemp.exists() == false) || (false == this.addCertList(2, fileTemp.toString()))) {
                    MagicXSign_Exception.trace("MagicXSign_DISK", "[makeCertList_GPKI] Sub File Create is Failed", 2, 201);
                    bRet = false;
                } else {
                    bRet = true;
                }
            }
        }

        if ((this.certTypeFlags & 8) == 8) { // MPKI
            StringBuffer sb = new StringBuffer();
            sb.append(this.rootPath);
            sb.append("/");
            sb.append("MPKI");
            sb.append("/");
            MagicXSign_Exception.trace("MagicXSign_DISK", "Path=" + sb.toString(), 2, 101);
            File file = new File(sb.toString());
            if (file.exists() == true) {
                String temp;
                File fileTemp;
                // Reset here, so an MPKI directory with no matching certificate returns false even
                // if an earlier family succeeded.
                bRet = false;
                // pkiType 3 reads the "user" directory and every other value reads "org", the same
                // split that writeMpkiCert uses.
                switch (this.pkiType) {
                    default:
                        temp = this.findEntryName(file.toString(), "org");
                        fileTemp = new File(file.toString() + "/" + temp);
                        if (fileTemp.exists() == true) {
                            if (this.addCertList(8, fileTemp.toString()) == true)
                                bRet = true;
                        }
                        MagicXSign_Exception.trace("MagicXSign_DISK", "Find MPKI Cert", 2, 101);
                        break;
                    case 3:
                        temp = this.findEntryName(file.toString(), "user");
                        fileTemp = new File(file.toString() + "/" + temp);
                        if (fileTemp.exists() == true) {
                            if (this.addCertList(8, fileTemp.toString()) == true)
                                bRet = true;
                        }
                        MagicXSign_Exception.trace("MagicXSign_DISK", "Find MPKI Cert", 2, 101);
                        break;
                }
            }
        }

        // 0x99 has bits 1 and 8 set, so such a value also ran the NPKI and MPKI scans above. This
        // branch only traces and adds no entries.
        if ((this.certTypeFlags & 0x99) == 0x99) { // NHIC
            MagicXSign_Exception.trace("MagicXSign_DISK", "NHIC Find", 2, 101);
        }
        return bRet;
    }

    /**
     * Returns true if at least one addCertList call added an entry. For pkiType 2, each child of
     * the family directory is scanned directly. For any pkiType other than 1 and 2, the scan goes
     * into each child's "user" entry. Example: children "A" and "B" with only "A/user" present
     * trace a failure for B and return true if A yielded a certificate.
     */
    private boolean scanDir(int certType, File fileParam) throws Exception {
        boolean bRet = false;
        // The fixed subdirectory is chosen by certType: "KISA" for NPKI, "rootCA" for PPKI.
        if (this.pkiType == 1) {
            File file;
            if (certType == 1) { //NPKI
                file = new File(fileParam.toString() + "/" + "KISA");
            } else {    //PPKI
                file = new File(fileParam.toString() + "/" + "rootCA");
            }

            if (file.exists()) {
                if (this.addCertList(certType, file.toString()) == true)
                    bRet = true;
            }
        } else {
            // File.list returns null when fileParam is not a readable directory, which takes the
            // "Sub File null" branch.
            String fileList[] = fileParam.list();
            String temp = "Find NPKI or PPKI Cert";
            if (fileList != null) {
                for (int i = 0; i < fileList.length; ++i) {
                    // temp grows on every pass and is traced inside the loop, so each trace line
                    // repeats all earlier children.
                    temp = temp + " -> <" + i + "> FileName[" + fileList[i] + "]";

                    File file;
                    if (this.pkiType == 2) {
                        temp = temp + " ->Find CA Cert";
                        file = new File(fileParam.toString() + "/" + fileList[i]);
                    } else {
                        temp = temp + " ->Find User Cert";
                        // A child that is a plain file cannot be listed, so findEntryName returns
                        // "user" and the exists check below skips the child.
                        String certStoreName = this.findEntryName((fileParam.toString() + "/" + fileList[i]), "user");
                        file = new File(fileParam.toString() + "/" + fileList[i] + "/" + certStoreName);
                    }

                    if ((file.exists() == false) || (false == this.addCertList(certType, file.toString()))) {
                        MagicXSign_Exception.trace("MagicXSign_DISK", "[makeCertList_NPKI_PPKI] Sub File Create is Failed", 2, 201);
                    } else {
                        bRet = true;
                    }
                    MagicXSign_Exception.trace("MagicXSign_DISK", temp, 2, 101);
                }
            } else {
                MagicXSign_Exception.trace("MagicXSign_DISK", "Sub File null", 2, 201);
            }
        }

        return bRet;
    }

    /**
     * Lists one directory and appends a CertFile for each file whose name matches the current
     * settings. For pkiType 3 it also recurses into subdirectories. Example, pkiType 3 NPKI:
     * "/r/NPKI/X/user" holds directory "cn1". Recursing into ".../cn1" finds signCert.der with
     * keyUsage 1 and adds CertFile(1, 0, ".../cn1", "signCert.der"). Returns true if this call or
     * any recursive call added an entry.
     */
    private synchronized boolean addCertList(int certType, String path) throws Exception {
        MagicXSign_Exception.trace("MagicXSign_DISK", "addCertList", 1, 101);
        boolean bRet = false;

        if (path == null || path.length() <= 0) {
            MagicXSign_Exception.trace("MagicXSign_DISK", "Path is invalid", 2, 201);
        } else {
            MagicXSign_Exception.trace("MagicXSign_DISK", "Path=" + path, 2, 101);
            File fpCert = new File(path);
            String temp = "Search Sub Directroy Files";
            if (fpCert.exists() == true) {
                String fileList[] = fpCert.list();
                for (int i = 0; i < fileList.length; ++i) {
                    temp = temp + " -> <" + i + "> File[" + fileList[i] + "]";

                    File subFpCert = new File(path + "/" + fileList[i]);
                    if (subFpCert.exists() == true) {
                        if (subFpCert.isFile() == true) {
                            String extention = "";
                            // With the GPKI bit set, the suffix match is case-insensitive and the
                            // entry stores only the prefix. Example: "abc_sig.cer" with keyUsage 1
                            // is stored as fileName "abc" and rebuilt later by getFilePath.
                            if ((this.certTypeFlags & 2) == 2) {
                                if (this.keyUsage == 1)
                                    extention = "_sig.cer";
                                else
                                    extention = "_env.cer";

                                if (fileList[i].toLowerCase().endsWith(extention.toLowerCase())) {
                                    temp = temp + " -> Find Success!! <" + i + "> File[" + fileList[i] + "]";
                                    CertFile cf = this.new CertFile(certType, 0, path, fileList[i].substring(0, fileList[i].indexOf(extention)));
                                    this.certList.add(cf);
                                    bRet = true;
                                }
                            }

                            // Only exactly MPKI (certTypeFlags 8) with a pkiType other than 3 uses
                            // the suffix form. Every other case falls to the ".der" branch, which a
                            // ".cer" file never matches, so a GPKI file is not added twice.
                            if (this.certTypeFlags == 8 && (this.pkiType != 3)) {
                                if (this.keyUsage == 1)
                                    extention = "_sig.cer";
                                else
                                    extention = "_env.cer";

                                if (fileList[i].toLowerCase().endsWith(extention.toLowerCase())) {
                                    temp = temp + " -> Find Success!! <" + i + "> File[" + fileList[i] + "]";
                                    CertFile cf = this.new CertFile(certType, 0, path, fileList[i].substring(0, fileList[i].indexOf(extention)));
                                    this.certList.add(cf);
                                    bRet = true;
                                }
                            } else {
                                // pkiType 3 accepts only the exact signCert.der or kmCert.der
                                // name, ignoring case. Other types accept any ".der" file, storing
                                // the full file name.
                                if (this.pkiType == 3) {
                                    if (this.keyUsage == 1)
                                        extention = "signCert.der";
                                    else
                                        extention = "kmCert.der";
                                } else
                                    extention = ".der";
                                // Files lying directly in a directory whose path ends in "user"
                                // are ignored. Under that layout certificates are found one level
                                // deeper, in the per-certificate directories reached by recursion.
                                if ((!path.toLowerCase().endsWith("user".toLowerCase())) && (fileList[i].toLowerCase().endsWith(extention.toLowerCase()))) {
                                    temp = temp + " ->Find Success!! <" + i + "> File[" + fileList[i] + "]";
                                    bRet = true;
                                    CertFile cf = this.new CertFile(certType, 0, path, fileList[i]);
                                    this.certList.add(cf);
                                    // For pkiType 3, the loop stops at the first match, so each
                                    // certificate directory yields one entry. Entries listed after
                                    // the match, including subdirectories, are not visited.
                                    if (this.pkiType == 3) {
                                        break;
                                    }
                                }
                            }
                        } else if (subFpCert.isDirectory() == true && this.pkiType == 3) {
                            if (this.addCertList(certType, (path + "/" + fileList[i])) == true)
                                bRet = true;
                        }
                    } else {
                        temp = temp + " ->Not Exist";
                    }
                }
                if (bRet == false) {
                    temp = temp + " ->Find Fail!! T^T";
                }
                MagicXSign_Exception.trace("MagicXSign_DISK", temp, 2, 101);
            } else {
                MagicXSign_Exception.trace("MagicXSign_DISK", "File Open is Failed", 2, 201);
            }
        }
        MagicXSign_Exception.trace("MagicXSign_DISK", "addCertList", 3, 101);

        return bRet;
    }

    /**
     * Each call reopens the file, truncating it, and writes nLength bytes from the start. Errors
     * are logged, and the wipe carries on.
     */
    private static void writeBytes(File fp, byte[] buffer, int nLength) {
        try (FileOutputStream fos = new FileOutputStream(fp)) {
            fos.write(buffer, 0, nLength);
            fos.flush();
        } catch (Exception e) {
            MagicXSign_Exception.writeExceptionLog("MagicXSign_DISK/CERT_PROC", e, 2505);
        }
    }

    // 대소문자를 무시하고 같은 이름의 항목을 찾아 실제 이름을 돌려줌
    private static String findEntryName(String pPath, String certStoreName) {
        try {
            File file = new File(pPath);
            String entry[] = file.list();

            for (int id = 0; id < entry.length; ++id) {
                String filename = entry[id].toString();
                if (filename != null && filename.toLowerCase().equals(certStoreName)) {
                    certStoreName = filename;
                    break;
                }
            }
        } catch (Exception e) {
        }
        return certStoreName;
    }

    /**
     * One certificate found by the scan: its directory, a name, and the family bit passed by
     * scanCerts (1, 2, 4 or 8). fileName is a full file name for ".der" entries and only the base
     * name before "_sig.cer" or "_env.cer" for suffix-named entries.
     */
    private final class CertFile {
        private String dirPath = null;
        private String fileName = null;
        private int certType = 0;

        public CertFile(int certType, int subType, String dirPath, String fileName) {
            this.certType = certType;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        /**
         * keyType 1 selects the signing file and any other value the key-management file. fileType
         * 4 selects the certificate and any other value the key. GPKI example: dirPath
         * ".../class1", fileName "abc", keyType 2, fileType 1 gives ".../class1/abc_env.key".
         * Returns null when dirPath is null or certType carries none of the known bits, reporting
         * 1013 in the latter case.
         */
        public final String getFilePath(int keyType, int fileType) throws Exception {
            MagicXSign_Exception.trace("MagicXSign_DISK/CERT_PROC", "getFilePath", 1, 101);
            MagicXSign_Exception.trace("MagicXSign_DISK/CERT_PROC", "KeyType [" + keyType + "], FileType[" + fileType + "]", 2, 101);

            String tempDir;
            if (this.dirPath != null) {
                tempDir = this.dirPath + "/";
                String path;
                // These family bits are tested before GPKI, so a value with GPKI plus another bit
                // set goes to resolvePath.
                if (((this.certType & 1) == 1) ||
                        ((this.certType & 4) == 4) ||
                        ((this.certType & 0x99) == 0x99) ||
                        ((this.certType & 8) == 8)) {
                    path = resolvePath(tempDir, keyType, fileType);
                    return path;
                } else if ((this.certType & 2) == 2) {
                    if (keyType == 1) {
                        if (fileType == 4)
                            path = tempDir + this.fileName + "_sig.cer";
                        else
                            path = tempDir + this.fileName + "_sig.key";
                    } else {
                        if (fileType == 4)
                            path = tempDir + this.fileName + "_env.cer";
                        else
                            path = tempDir + this.fileName + "_env.key";
                    }
                    return path;
                }
                MagicXSign_Exception.reportError("MagicXSign_DISK/CERT_PROC", 1013, "Not Supported PKI TYPE[" + this.certType + "]", 2, 301);
            } else {
                MagicXSign_Exception.trace("MagicXSign_DISK/CERT_PROC", "Certificate Path is invalid", 2, 201);
            }
            MagicXSign_Exception.trace("MagicXSign_DISK/CERT_PROC", "getFilePath", 3, 101);
            return null;
        }

        /**
         * pkiType 3 uses the fixed names and prefers an existing file whose name matches ignoring
         * case, falling back to the literal name, which may not exist. certType exactly 8 with
         * another pkiType rebuilds suffix names from the stored base name. Every other entry
         * resolves to its scanned file name, whatever keyType and fileType are, so all four
         * getCertFilePath slots then name the same file. If basePath cannot be listed, listFiles
         * returns null and the loop throws to the caller.
         */
        private String resolvePath(String basePath, int keyType, int fileType) throws Exception {
            File fp;
            String filename;
            File fps[];
            String fileListName;
            String path;
            // This reads pkiType from the enclosing DiskStore, so an entry resolves by the
            // settings of the latest load.
            if (DiskStore.this.pkiType == 3) {
                if (keyType == 1) {  //For 전자서명
                    if (fileType == 4) {
                        // The stored name is signCert.der or kmCert.der, depending on keyUsage at
                        // scan time. Its real case is reused only when it is the signing
                        // certificate.
                        if (this.fileName.toLowerCase().equals("signCert.der".toLowerCase()) == true)
                            path = basePath + this.fileName;
                        else
                            path = basePath + "signCert.der";
                    } else {
                        fp = new File(basePath);
                        fps = fp.listFiles();
                        fileListName = null;
                        // The loop does not stop at a match, so if two case variants exist, the
                        // last one listed is used.
                        for (int i = 0; i < fps.length; ++i) {
                            try {
                                filename = fps[i].getName();

                                if (filename.toLowerCase().equals("signPri.key".toLowerCase())) {
                                    fileListName = fps[i].getName();
                                }
                            } catch (Exception e) {
                                fileListName = null;
                            }
                        }
                        if (fileListName != null)
                            path = basePath + fileListName;
                        else
                            path = basePath + "signPri.key";
                    }
                } else {    //For 키관리
                    if (fileType == 4) {
                        fp = new File(basePath);
                        fps = fp.listFiles();
                        fileListName = null;
                        for (int i = 0; i < fps.length; ++i) {
                            try {
                                filename = fps[i].getName();

                                if (filename.toLowerCase().equals("kmCert.der".toLowerCase())) {
                                    fileListName = fps[i].getName();
                                }
                            } catch (Exception e) {
                                fileListName = null;
                            }
                        }
                        if (fileListName != null)
                            path = basePath + fileListName;
                        else
                            path = basePath + "kmCert.der";
                    } else {
                        fp = new File(basePath);
                        fps = fp.listFiles();
                        fileListName = null;
                        for (int i = 0; i < fps.length; ++i) {
                            try {
                                filename = fps[i].getName();

                                if (filename.toLowerCase().equals("kmPri.key".toLowerCase())) {
                                    fileListName = fps[i].getName();
                                }
                            } catch (Exception e) {
                                fileListName = null;
                            }
                        }
                        if (fileListName != null)
                            path = basePath + fileListName;
                        else
                            path = basePath + "kmPri.key";
                    }
                }
            } else if ((this.certType == 8) && (DiskStore.this.pkiType != 3)) {
                if (keyType == 1) {  //For 전자서명
                    if (fileType == 4)
                        path = basePath + this.fileName + "_sig.cer";
                    else
                        path = basePath + this.fileName + "_sig.key";
                } else {
                    if (fileType == 4)
                        path = basePath + this.fileName + "_env.cer";
                    else
                        path = basePath + this.fileName + "_env.key";
                }
            } else {
                path = basePath + this.fileName;
            }
            return path;
        }

        /**
         * Resolves the path, then reads the whole file into an array sized by File.length: a
         * 1234-byte file yields 1234 bytes. Returns null, with an error reported, when the path is
         * null, the target is not a readable regular file, or the read fails.
         */
        public final byte[] readFile(int keyType, int fileType) throws Exception {
            MagicXSign_Exception.trace("MagicXSign_DISK/CERT_PROC", "getFileBin", 1, 101);
            byte[] output = null;

            String path = this.getFilePath(keyType, fileType);
            if (path != null) {
                MagicXSign_Exception.trace("MagicXSign_DISK/CERT_PROC", "FullPath=" + path, 2, 101);
                File fp = new File(path);
                if (fp.isFile() == true && fp.canRead()) {
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(fp);
                        int nLength = (int) fp.length();
                        output = new byte[nLength];
                        // readFully loops because one read call may return fewer bytes than asked
                        // for.
                        DiskStore.CertFile.readFully(fis, output, 0);
                    } catch (Exception e) {
                        MagicXSign_Exception.reportError("MagicXSign_DISK/CERT_PROC", 2500, ("Read File is Failed : " + e.getMessage()), 2, 301);
                    } finally {
                        // The finally block closes the stream whether or not the read succeeded,
                        // and before the null or filled array is returned.
                        if (fis != null) {
                            fis.close();
                        }
                    }
                } else {
                    MagicXSign_Exception.reportError("MagicXSign_DISK/CERT_PROC", 2500, "Cannot Read a File. File may be not exist or cannot be access", 2, 301);
                }
            } else {
                MagicXSign_Exception.reportError("MagicXSign_DISK/CERT_PROC", 1505, "Full Path is Invalid", 2, 301);
            }
            MagicXSign_Exception.trace("MagicXSign_DISK/CERT_PROC", "getFileBin", 3, 101);
            return output;
        }

        /**
         * Repeats read until the buffer is full and returns its length. Example: a 1000-byte
         * buffer filled by reads of 512 and 488 returns 1000. End of stream before that throws. An
         * empty buffer returns 0 without reading.
         */
        private static int readFully(FileInputStream fis, byte buffer[], int nOffset) throws Exception {
            int nLength = buffer.length;
            int nCurrLength = 0;

            for (nCurrLength = 0; nCurrLength < nLength; ) {
                int nByteRead;
                nByteRead = fis.read(buffer, nCurrLength, (nLength - nCurrLength));
                if (nByteRead == -1) {
                    throw new Exception("Recv Error");
                }

                nCurrLength += nByteRead;
            }

            return nCurrLength;
        }

        /**
         * Rewrites the key file of keyType, since the path is resolved as a key. File.canWrite is
         * false for a missing file, so only an existing, writable file is replaced and nothing is
         * created. A null path and write errors are logged with 2503, and false is returned.
         */
        public final boolean writeFile(int keyType, int fileType, byte[] data) throws Exception {
            MagicXSign_Exception.trace("MagicXSign_DISK/CERT_PROC", "Update", 1, 101);
            boolean bRet = false;
            String path = this.getFilePath(keyType, 1);

            try {
                if (path == null) {
                    throw new MagicXSign_Exception("Full Path String Allocation is Failed", 1002);
                }
                MagicXSign_Exception.trace("MagicXSign_DISK/CERT_PROC", "FullPath=" + path, 2, 101);
                File file = new File(path);
                if (file.canWrite() == true) {
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        fos.write(data, 0, data.length);
                        fos.flush();
                    }
                    return true;
                }
            } catch (Exception e) {
                MagicXSign_Exception.writeExceptionLog("MagicXSign_DISK/CERT_PROC", e, 2503);
            }
            MagicXSign_Exception.trace("MagicXSign_DISK/CERT_PROC", "Update", 3, 101);
            return bRet;
        }

        /**
         * Wipes the entry's writable files: a regular file is overwritten, then deleted. A shared
         * directory is limited to this certificate's own files. A non-shared directory is removed
         * at the end. The first failed delete stops the method and returns false, leaving earlier
         * files gone and later ones untouched. Non-writable entries are skipped and remain in
         * place.
         */
        public final boolean deleteFiles() throws Exception {
            MagicXSign_Exception.trace("MagicXSign_DISK/CERT_PROC", "Delete", 1, 101);
            boolean bRet = false;
            File fp = new File(this.dirPath);
            // GPKI and MPKI "org" certificates share their directory with others.
            boolean shared = (this.certType == 2) || ((this.certType == 8) && (DiskStore.this.pkiType != 3));

            if (fp.exists() == true) {
                String fileList[] = fp.list();
                // A subdirectory inside a non-shared directory skips the overwrite, and its delete
                // succeeds only if it is empty. Otherwise the method stops with false.
                for (int i = 0; i < fileList.length; ++i) {
                    File file = new File(this.dirPath + "/" + fileList[i]);
                    if (file.canWrite() == true) {
                        MagicXSign_Exception.trace("MagicXSign_DISK/CERT_PROC", "Find File is Success", 2, 101);
                        MagicXSign_Exception.trace("MagicXSign_DISK/CERT_PROC", "FindPath : " + file.getName(), 2, 101);
                        // GPKI, MPKI(org)는 이 이름의 인증서, 키 파일만 삭제
                        if (shared == true) {
                            MagicXSign_Exception.trace("MagicXSign_DISK/CERT_PROC", "Delete GPKI Cert and key contains " + this.fileName, 2, 101);
                            // Only this certificate's files, its base name followed by "_sig" or
                            // "_env" and ".cer" or ".key", are wiped, and the directory itself is
                            // kept (see below).
                            if (file.getName().matches(Pattern.quote(this.fileName) + "_(sig|env)\\.(cer|key)") == false)
                                continue;
                        }

                        if (file.isDirectory() == false) {
                            MagicXSign_Exception.trace("MagicXSign_DISK/CERT_PROC", "certDeleteFile", 1, 101);
                            FileInputStream fis = null;

                            // random 데이터로 치환 후 삭제
                            byte tempdata[] = {(byte) 0x55, (byte) 0xAA, 0};
                            byte temp1[];
                            byte temp2[];
                            byte temp3[];
                            int nLength = 0;

                            try {
                                // The stream only confirms the file opens, and it is closed
                                // straight away. Each pass below reopens the file through
                                // writeBytes.
                                fis = new FileInputStream(file);
                                nLength = (int) file.length();

                                fis.close();

                                // nextInt(255) yields 0 to 254, cast to a byte. This is the fill
                                // value of the last pass.
                                tempdata[2] = (byte) new Random().nextInt(255);

                                temp1 = new byte[nLength];
                                temp2 = new byte[nLength];
                                temp3 = new byte[nLength];

                                // Each buffer is one byte value repeated: for nLength 4, temp1 is
                                // 55 55 55 55, temp2 is AA AA AA AA, and temp3 is four copies of
                                // the random byte.
                                for (int j = 0; j < nLength; j++) {
                                    System.arraycopy(tempdata, 0, temp1, j, 1);
                                    System.arraycopy(tempdata, 1, temp2, j, 1);
                                    System.arraycopy(tempdata, 2, temp3, j, 1);
                                }
                                MagicXSign_Exception.trace("MagicXSign_DISK/CERT_PROC", "TempBuf Create Success", 2, 101);

                                // Seven passes in all, each truncating and rewriting the whole
                                // file: 0x55 and 0xAA alternating three times, then the random
                                // byte. A 3-byte file thus gets seven 3-byte writes.
                                for (int j = 0; j < 3; j++) {
                                    writeBytes(file, temp1, nLength);
                                    writeBytes(file, temp2, nLength);
                                    MagicXSign_Exception.trace("MagicXSign_DISK/CERT_PROC", "TempBuf Wirte Success : " + j, 2, 101);
                                }
                                writeBytes(file, temp3, nLength);
                                MagicXSign_Exception.trace("MagicXSign_DISK/CERT_PROC", "TempBuf(Random) Wirte Success", 2, 101);

                            } catch (Exception e) {
                                MagicXSign_Exception.writeExceptionLog("MagicXSign_DISK/CERT_PROC", e, 2505);
                            } finally {
                                fis.close();
                                fis = null;
                            }
                            MagicXSign_Exception.trace("MagicXSign_DISK/CERT_PROC", "certDeleteFile", 3, 101);
                        }
                        // delete runs after the overwrite, and also on subdirectories, which
                        // skipped it. Its result is the returned value unless a later step
                        // replaces it.
                        bRet = file.delete();
                        if (bRet == false) {
                            MagicXSign_Exception.reportError("MagicXSign_DISK/CERT_PROC", 13000, "Delete File[" + fileList[i] + "] is Failed", 2, 301);
                            MagicXSign_Exception.trace("MagicXSign_DISK/CERT_PROC", "Delete", 3, 101);
                            return bRet;
                        }
                    }
                }
                // Any other certificate owns its directory, so once its entries are gone the
                // directory is deleted too. It was listed above, so it is a directory: the
                // overwrite block is skipped and only delete() runs, which succeeds only if nothing
                // was left behind.
                if (shared == false) {
                    if (fp.isDirectory() == false) {
                        MagicXSign_Exception.trace("MagicXSign_DISK/CERT_PROC", "certDeleteFile", 1, 101);
                        FileInputStream fis = null;

                        byte tempdata[] = {(byte) 0x55, (byte) 0xAA, 0};
                        byte temp1[];
                        byte temp2[];
                        byte temp3[];
                        int nLength = 0;

                        try {
                            fis = new FileInputStream(fp);
                            nLength = (int) fp.length();

                            fis.close();

                            tempdata[2] = (byte) new Random().nextInt(255);

                            temp1 = new byte[nLength];
                            temp2 = new byte[nLength];
                            temp3 = new byte[nLength];

                            for (int j = 0; j < nLength; j++) {
                                System.arraycopy(tempdata, 0, temp1, j, 1);
                                System.arraycopy(tempdata, 1, temp2, j, 1);
                                System.arraycopy(tempdata, 2, temp3, j, 1);
                            }
                            MagicXSign_Exception.trace("MagicXSign_DISK/CERT_PROC", "TempBuf Create Success", 2, 101);

                            for (int j = 0; j < 3; j++) {
                                writeBytes(fp, temp1, nLength);
                                writeBytes(fp, temp2, nLength);
                                MagicXSign_Exception.trace("MagicXSign_DISK/CERT_PROC", "TempBuf Wirte Success : " + j, 2, 101);
                            }
                            writeBytes(fp, temp3, nLength);
                            MagicXSign_Exception.trace("MagicXSign_DISK/CERT_PROC", "TempBuf(Random) Wirte Success", 2, 101);

                        } catch (Exception e) {
                            MagicXSign_Exception.writeExceptionLog("MagicXSign_DISK/CERT_PROC", e, 2505);
                        } finally {
                            fis.close();
                            fis = null;
                        }
                        MagicXSign_Exception.trace("MagicXSign_DISK/CERT_PROC", "certDeleteFile", 3, 101);
                    }
                    // For a non-shared entry, the directory delete decides the result. For a
                    // shared entry, the result is the last file delete, and it stays false when no
                    // file matched this name.
                    bRet = fp.delete();
                }

            }
            MagicXSign_Exception.trace("MagicXSign_DISK/CERT_PROC", "Is Deleted File=>" + bRet, 2, 101);
            MagicXSign_Exception.trace("MagicXSign_DISK/CERT_PROC", "Delete", 3, 101);
            return bRet;
        }
    }
}
