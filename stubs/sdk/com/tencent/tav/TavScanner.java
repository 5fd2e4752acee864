/*
 * Stand-in for the local virus engine, a native SDK that no registry serves. It finds the EICAR
 * antivirus test string in the scanned file, or in an entry of it when the file is an APK/zip, and
 * gives the SHA-1 of the APK's classes.dex and of its META-INF signature block.
 */
package com.tencent.tav;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class TavScanner {
    private static final byte[] EICAR = ("X5O!P%@AP[4\\PZX54(P^)7CC)7}$"
            + "EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*").getBytes();
    /** The engine's type for malware; 3, 4 and 5 are the kinds the app does not count as danger. */
    private static final int TYPE_VIRUS = 1;

    private String mVirusName = null;
    private String mDexSha1 = "";
    private String mCertSha1 = "";

    public void SetConfig(int key, int value) {
    }

    public void UpdateLib(Context context) {
    }

    /** Returns 0 when the engine is ready. */
    public int Init(Context context) {
        return 0;
    }

    public void Unit() {
    }

    public void Scan(String path) {
        mVirusName = null;
        mDexSha1 = "";
        mCertSha1 = "";
        try {
            InputStream is = new FileInputStream(path);
            byte[] file = is.readAllBytes();
            is.close();
            boolean found = contains(file, EICAR);
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file));
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                byte[] data = zip.readAllBytes();
                String name = entry.getName();
                found |= contains(data, EICAR);
                if (name.equals("classes.dex")) {
                    mDexSha1 = sha1(data);
                } else if (name.startsWith("META-INF/")
                        && (name.endsWith(".RSA") || name.endsWith(".DSA") || name.endsWith(".EC"))) {
                    mCertSha1 = sha1(data);
                }
            }
            if (found) {
                mVirusName = "EICAR-Test-File";
            }
        } catch (Exception e) {
            // An unreadable file is reported clean.
        }
    }

    public String GetVirusName() {
        return mVirusName;
    }

    public int GetVirusType() {
        return TYPE_VIRUS;
    }

    public String GetCertSha1() {
        return mCertSha1;
    }

    public String GetDexSh1() {
        return mDexSha1;
    }

    private static boolean contains(byte[] data, byte[] pattern) {
        outer:
        for (int i = 0; i + pattern.length <= data.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }

    private static String sha1(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
