/*
 * Ages and forges Authorize's cached token through reflection on its static fields. It checks that
 * getToken reuses a fresh token and fetches a new one once it is too old. With a refused token,
 * AIScanner.scan still flags the EICAR file but does not apply the verdicts stored on the backend.
 */
package com.elmeza.antivirus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 12: the token, its reuse and renewal, and the scan's fall-back when it is refused. */
@RunWith(RobolectricTestRunner.class)
public class AuthorizeTest {

    /**
     * Writes a private static field of Authorize. The null target works only because the field is
     * static.
     */
    private static void setAuthorize(String field, Object value) throws Exception {
        Field f = Authorize.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * The certificate is the upper-case MD5 of the given text. The backend keys below use the same
     * hash in lower case.
     */
    private static Record record(String packageName, String cert, String apk) {
        Record r = new Record();
        r.packageName = packageName;
        r.filePath = apk;
        r.certificate = MyUtil.getByteMd5(cert.getBytes());
        return r;
    }

    @Test
    public void tokenIsReusedRenewedAfterTwentyMinutesAndAForeignOneIsRefused() throws Exception {
        BackendServer server = BackendServer.get();
        String token = Authorize.getToken();
        assertNotNull(token);
        assertEquals(token, Authorize.getToken());
        // Moving the timestamp 21 minutes back makes the cached token older than the twenty-minute
        // limit, so the next call returns a new token.
        setAuthorize("sTimeStamp", System.currentTimeMillis() - 21 * 60 * 1000L);
        String renewed = Authorize.getToken();
        assertNotNull(renewed);
        assertNotEquals(token, renewed);

        String blackApk = TestHost.install("com.test.tokenblack", "cert-token", "dex7");
        server.data.setProperty("cert." + MyUtil.getByteMd5("cert-token".getBytes()).toLowerCase(), "black");
        server.data.setProperty("apk." + MyUtil.getFileMd5(blackApk).toLowerCase(), "black");
        String eicarApk = TestHost.install("com.test.tokeneicar", "cert-8", TestHost.EICAR);
        List<Record> records = new ArrayList<>();
        records.add(record("com.test.tokenblack", "cert-token", blackApk));
        records.add(record("com.test.tokeneicar", "cert-8", eicarApk));
        // The forged token makes the backend refuse the scan's lookups. The finally resets
        // sTimeStamp to 0, so a later getToken fetches a new token instead of reusing the forged
        // one.
        setAuthorize("sToken", "forged");
        try {
            new AIScanner(RuntimeEnvironment.getApplication(), null).scan(records, 0f, 100f);
        } finally {
            setAuthorize("sTimeStamp", 0L);
        }
        // The server-side blacklist entry is not applied, so the first record's safeType stays
        // empty. The EICAR file is still detected and named.
        assertEquals("", records.get(0).safeType);
        assertEquals("black", records.get(1).safeType);
        assertEquals("EICAR-Test-File", records.get(1).virusName);
    }
}
