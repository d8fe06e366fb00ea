package com.bradalin.clientservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.bradalin.Host;
import com.bradalin.common.ACException;
import com.bradalin.common.ACFileInfo;
import com.bradalin.stubs.CloudStandIn;
import com.bradalin.utils.Crc16Util;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    private static final byte[] DATA = new byte[20000];
    /**
     * DATA's CRC16 with seed 0, masked to 0..0xFFFF to match the CRC values the manager compares.
     */
    private static final int CRC = Crc16Util.GetCrc16(0, DATA, DATA.length) & 0xFFFF;
    private final List<Double> progress = new ArrayList<>();
    private final Locale locale = Locale.getDefault();
    private CloudStandIn cloud;
    private ACFileManager manager;

    static {
        for (int i = 0; i < DATA.length; i++) {
            // Fills each byte with i * 31 truncated to a byte, e.g. index 9 gives 279, stored as
            // 23.
            DATA[i] = (byte) (i * 31);
        }
    }

    @Before
    public void setUp() throws Exception {
        cloud = CloudStandIn.shared();
        cloud.addDevice("file-1");
        AC.init(Host.give(Host.settings()), "file-1");
        Host.await(() -> AC.deviceMgr().isActivate());
        manager = (ACFileManager) AC.fileMgr();
        // No upload manager by default; only qiniu() installs one.
        manager.uploadManager = null;
        cloud.put("b", "data.bin", DATA);
        cloud.storeType("aws");
        // Every test runs under the German default locale, whose decimal separator is a comma.
        Locale.setDefault(Locale.GERMANY);
    }

    @After
    public void tearDown() {
        cloud.delay(0);
        Locale.setDefault(locale);
    }

    private Host.Done upload(ACFileInfo info) throws Exception {
        Host.Done done = new Host.Done();
        manager.uploadFile(info, progress::add, done);
        return done;
    }

    private ACFileInfo withData(String name) {
        ACFileInfo info = new ACFileInfo("up", name);
        info.setData(DATA);
        return info;
    }

    private void qiniu() {
        cloud.storeType("qiniu");
        manager.uploadManager = new UploadManager(new Configuration.Builder()
                .zone(new FixedZone(new String[]{cloud.url().substring("http://".length())}))
                .useHttps(false).build());
    }

    @Test
    public void downloadUrlOfStoredObject() throws Exception {
        Host.Got<String> url = new Host.Got<>();
        AC.fileMgr().getDownloadUrl(new ACFileInfo("b", "data.bin"), 60, url);
        Host.await(() -> url.finished);
        assertEquals(cloud.url() + "/files/b/data.bin", url.value);

        Host.Got<String> missing = new Host.Got<>();
        AC.fileMgr().getDownloadUrl(new ACFileInfo("b", "none.bin"), 60, missing);
        Host.await(() -> missing.finished);
        assertEquals(CloudStandIn.UNKNOWN_OBJECT, missing.error.getErrorCode());
    }

    @Test
    public void downloadChecksCrc() throws Exception {
        String url = cloud.url() + "/files/b/data.bin";
        // The correct CRC and 0 both yield the full data, while CRC with its lowest bit flipped
        // fails with CHECK_CRC_FAILURE and gives no value.
        for (int crc : new int[]{CRC, 0, CRC ^ 1}) {
            Host.Got<byte[]> got = new Host.Got<>();
            AC.fileMgr().downloadFile(url, crc, progress::add, got);
            Host.await(() -> got.value != null || got.error != null);
            if (crc == (CRC ^ 1)) {
                assertEquals(ACException.CHECK_CRC_FAILURE, got.error.getErrorCode());
                assertNull(got.value);
            } else {
                assertArrayEquals(DATA, got.value);
            }
        }
        assertEquals(100.0, progress.get(progress.size() - 1), 0);

        File file = File.createTempFile("part", ".bin");
        // The target file already holds the first 1000 bytes; after the download it holds exactly
        // DATA, with no extra bytes.
        Files.write(file.toPath(), Arrays.copyOf(DATA, 1000));
        Host.Done done = new Host.Done();
        progress.clear();
        AC.fileMgr().downloadFile(file, url, CRC, progress::add, done);
        Host.await(() -> done.succeeded);
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
        assertEquals(100.0, progress.get(progress.size() - 1), 0);

        Host.Done wrong = new Host.Done();
        // A null progress listener is accepted; a CRC mismatch reports an error and never success.
        AC.fileMgr().downloadFile(file, url, CRC ^ 1, null, wrong);
        Host.await(() -> wrong.error != null);
        assertEquals(ACException.CHECK_CRC_FAILURE, wrong.error.getErrorCode());
        assertFalse(wrong.succeeded);
    }

    @Test
    public void cancelledDownloadGivesNoSuccess() throws Exception {
        cloud.delay(1000);
        String url = cloud.url() + "/files/b/data.bin";
        Host.Got<byte[]> got = new Host.Got<>();
        AC.fileMgr().downloadFile(url, 0, null, got);
        Host.await(() -> cloud.transfers().contains("GET b/data.bin"));
        AC.fileMgr().cancelDownload(url);
        // Waiting past the delay shows that the cancelled download never delivers a value.
        Host.settle(1500);
        assertNull(got.value);
    }

    @Test
    public void uploadToAws() throws Exception {
        Host.Done data = upload(withData("a.bin"));
        Host.await(() -> data.succeeded);
        assertArrayEquals(DATA, cloud.object("up", "a.bin"));
        assertFalse(progress.isEmpty());

        File file = File.createTempFile("upload", ".bin");
        Files.write(file.toPath(), DATA);
        ACFileInfo fromFile = new ACFileInfo("up", "f.bin");
        fromFile.setFile(file);
        Host.Done fileDone = upload(fromFile);
        Host.await(() -> fileDone.succeeded);
        assertArrayEquals(DATA, cloud.object("up", "f.bin"));

        // An info with neither data nor file fails at once with INVALID_PARAMETERS, and the last
        // uploadFileInfo request is still f.bin's, so nothing was sent.
        Host.Done empty = upload(new ACFileInfo("up", "empty.bin"));
        assertEquals(ACException.INVALID_PARAMETERS, empty.error.getErrorCode());
        assertEquals("f.bin", cloud.lastRequest("uploadFileInfo").fields.optString("name"));
        assertFalse(cloud.lastRequest("uploadFileInfo").fields.getJSONObject("acl")
                .getBoolean("isPublicWriteAllow"));
    }

    @Test
    public void uploadToQiniu() throws Exception {
        qiniu();
        Host.Done done = upload(withData("q.bin"));
        // Upload through the qiniu upload manager gets a longer limit, and the wait ends on either
        // outcome so a failure shows up through the error check.
        Host.await(() -> done.succeeded || done.error != null, 20000);
        assertNull(done.error);
        assertArrayEquals(DATA, cloud.object("up", "q.bin"));
        assertFalse(progress.isEmpty());
    }

    @Test
    public void cancelledUploadsGiveNoSuccess() throws Exception {
        // With the client field cleared and nothing in flight, cancelling a download or an upload
        // has to return without throwing.
        manager.client = null;
        manager.cancelDownload(cloud.url());
        manager.cancelUpload(withData("c1.bin"));
        cloud.delay(1000);
        Host.Done aws = upload(withData("c1.bin"));
        Host.await(() -> cloud.transfers().contains("PUT up/c1.bin"));
        manager.cancelUpload(withData("c1.bin"));
        Host.settle(1500);
        assertFalse(aws.succeeded);

        qiniu();
        Host.Done qiniu = upload(withData("c2.bin"));
        // A qiniu upload cancelled right after it starts ends in an error callback, and no object
        // is stored.
        manager.cancelUpload(withData("c2.bin"));
        Host.await(() -> qiniu.error != null, 20000);
        assertFalse(qiniu.succeeded);
        assertNull(cloud.object("up", "c2.bin"));
    }
}
