/*
 * Keeps the state of a chunked upload in a text file at java.io.tmpdir/chunkTemp/<key>.temp so
 * that the upload can resume. One saveTemp writes an "uploadId,<id>" line and the Dentry as a JSON
 * line; the other appends a "num,etag" line for a chunk. Writes always append. getTempBean reads
 * the lines back into a ChunkTempBean, sorting each line by its prefix, so the order of lines does
 * not matter. It throws away the file when the uploadId or Dentry is missing, and deleteTemp
 * removes the file when it is no longer needed.
 */
package com.nd.sdp.cs.utils;

import com.alibaba.fastjson.JSONObject;
import com.nd.sdp.cs.bean.ChunkTempBean;
import com.nd.sdp.cs.sdk.Dentry;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class SdkFileUtils {

    /**
     * 存储临时文件
     * 
     * @param tempFileKey
     * @param uploadId
     * @param dentry
     * @throws Exception
     */
    public static void saveTemp(String tempFileKey, String uploadId, Dentry dentry) throws Exception {
        // The "uploadId" prefix and the JSON object's leading "{" are how getTempBean tells these
        // two lines apart. Only the text before the second comma of an uploadId is read back.
        writeFile(tempFileKey, "uploadId" + "," + uploadId, JSONObject.toJSONString(dentry));
    }

    
    /**
     * 存储临时文件
     * 
     * @param tempFileKey
     * @param num
     * @param etag
     * @throws Exception
     */
    public static void saveTemp(String tempFileKey, Integer num, String etag) throws Exception {
        // Only the text between the first and second comma of the etag is read back. A null num
        // writes "null", which getTempBean cannot parse, so the saved state is lost.
        writeFile(tempFileKey, num + "," + etag);
    }

    private static void writeFile(String tempFileKey, String... args) throws Exception {
        try {
            String filePath = getTempFilePath(tempFileKey);
            File file = new File(filePath);
            // The chunkTemp directory is created on first use; the results of mkdirs and
            // createNewFile are not checked.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
            // Opening in append mode (true) makes repeated saves for one key add to the file
            // rather than replace it.
            OutputStreamWriter osr = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
            BufferedWriter bw = new BufferedWriter(osr);
            // Each argument becomes one line. getTempBean's readLine accepts any of the usual line
            // separators.
            for (String arg : args) {
                bw.write(arg);
                bw.newLine();
            }
            bw.flush();
            bw.close();
        } catch (Exception e) {
            throw e;
        }
    }

    private static String getTempFilePath(String tempFileKey) {
        // The key goes straight into the file name: key "abc" gives <tmpdir>/chunkTemp/abc.temp.
        return System.getProperty("java.io.tmpdir") + File.separator + "chunkTemp" + File.separator + tempFileKey
            + ".temp";
    }

    /**
     * 删除临时文件
     * 
     * @param tempFileKey
     */
    public static void deleteTemp(String tempFileKey) {
        String filePath = getTempFilePath(tempFileKey);
        File file = new File(filePath);
        // A missing file is a no-op, and a failed delete is ignored.
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * 文件重命名
     * 
     * @param beFile
     * @param toFile
     */
    public static void fileRenameTo(File beFile, File toFile) {
        // The target is removed first because File.renameTo may fail on some platforms when the
        // target exists. Both results are ignored, so a failed rename gives no error.
        if (toFile.exists()) {
            toFile.delete();
        }
        beFile.renameTo(toFile);
    }

    /**
     * 获取临时文件
     * 
     * @param tempFileKey
     * @return
     */
    public static ChunkTempBean getTempBean(String tempFileKey) {
        ChunkTempBean ctb = new ChunkTempBean();
        String filePath = getTempFilePath(tempFileKey);
        BufferedReader br = null;
        try {
            File tempFile = new File(filePath);
            // With no file, an empty bean is returned, not null.
            if (!tempFile.exists()) {
                return ctb;
            }
            InputStreamReader isr = new InputStreamReader(new FileInputStream(tempFile), "UTF-8");
            br = new BufferedReader(isr);
            String str = null;
            while ((str = br.readLine()) != null) {
                if (StringUtils.isNotBlank(str)) {
                    // Any line that is neither an uploadId line nor JSON must be "num,etag". A
                    // malformed one throws, and the catch below then closes the file and returns an
                    // empty bean but leaves the file on disk.
                    if (str.startsWith("uploadId")) {
                        // An "uploadId" line with no comma throws ArrayIndexOutOfBoundsException,
                        // which ends in the empty bean from the catch.
                        String[] strs = str.split(",");
                        ctb.setUploadId(strs[1]);
                    } else if (str.startsWith("{")) {
                        Dentry dentry = JSONObject.parseObject(str, Dentry.class);
                        ctb.setDentry(dentry);
                    } else {
                        String[] strs = str.split(",");
                        ctb.addEtag(Integer.valueOf(strs[0]), strs[1]);
                    }
                }
            }
            br.close();
            // If etags were saved but the uploadId or Dentry is missing, the whole state is reset
            // and the file deleted, so the next attempt starts a fresh upload.
            if (StringUtils.isBlank(ctb.getUploadId()) || ctb.getDentry() == null){
                ctb.setUploadId(null);
                ctb.setDentry(null);
                ctb.clearEtags();
                tempFile.delete();
            }
            return ctb;
        } catch (Exception e) {
            // On any parsing or I/O failure a new empty bean is returned, not the one filled so
            // far.
            IOUtils.closeQuietly(br);
            return new ChunkTempBean();
        }
    }
    
}
