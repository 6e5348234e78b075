package com.nd.sdp.cs.utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;

/**
 * 
 * 分片工具类
 */
public class ChunkUtils {

    /**
     * 简单的计算示例
     * @param args
     */
    public static void main(String[] args) {
        System.out.println(ChunkUtils.countChunks(101L, 10L));
        System.out.println(ChunkUtils.countCurIndex(1L, 10L));
    }
    
    /**
     * 计算总片数
     * 
     * @param byteTotal 文件总大小
     * @param chunkSize 每片大小
     * @return 总片数
     */
    public static int countChunks(long byteTotal, long chunkSize) {
        // Rounds up, so a partial last chunk still counts: 101 bytes in 10-byte chunks gives
        // ceil(10.1) = 11, and 0 bytes gives 0. A chunkSize of 0 gives Infinity or NaN, and
        // BigDecimal.valueOf rejects that with NumberFormatException.
        double chunksD = Math.ceil(Double.valueOf(byteTotal) / chunkSize);
        BigDecimal chunksBg = BigDecimal.valueOf(chunksD);
        return chunksBg.intValue();
    }
    
    /**
     * 计算分片的起始位置
     * @param chunkSize 每片大小
     * @param curChunk 当前片下标
     * @return 起始位置
     */
    public static long countStartIndex(long chunkSize, int curChunk) {
        // Chunk indexes start at 0: chunk 2 of 10-byte chunks starts at byte 20.
        return chunkSize * curChunk;
    }
    
    /**
     * 下载时使用
     * @param alreadyDownloadSize
     * @param chunkSize
     * @return 当前片下标
     */
    public static int countCurIndex(long alreadyDownloadSize, long chunkSize) {
        if (alreadyDownloadSize == 0) {
            return 0;
        }
        // Gives floor(alreadyDownloadSize / chunkSize), the chunk holding the next byte to fetch.
        // With 10 bytes done and 10-byte chunks, ceil(11/10) - 1 = 1. With 19 done, ceil(20/10) -
        // 1 = 1.
        double chunksD = Math.ceil(Double.valueOf(alreadyDownloadSize+1) / chunkSize);
        BigDecimal chunksBg = BigDecimal.valueOf(chunksD);
        return chunksBg.intValue()-1;
    }
    
    /**
     * 计算分片的结束位置，不超过文件总大小
     * @param byteTotal 文件总大小
     * @param chunkSize 每片大小
     * @param curChunk 当前片下标
     * @return 结束位置
     */
    public static long countEndIndex(long byteTotal, long chunkSize, int curChunk) {
        // The end is exclusive, matching toByteArray, and is clamped to the file size. Chunk 10 of
        // a 101-byte file gives 110, which is cut to 101.
        long end = chunkSize * (curChunk+1);

        if (byteTotal < end) {
            return byteTotal;
        } else {
            return end;
        }
    }
    
    /**
     * 将fileInputStream转化成byte[]
     * @param input stream
     * @param start start index, included
     * @param end end index, excluded
     * @return byte[]
     * @throws IOException
     */
    public static byte[] toByteArray (InputStream input, long start, long end) throws IOException {
        // One chunk must fit in an int-sized array.
        int size = (int)(end - start);
        byte[] data = new byte[size];
        int offset = 0;
        
        // A single skip call must cover the whole offset. Any shortfall is reported as an error,
        // not retried.
        long skipLong = input.skip(start);

        if (skipLong != start) {
            input.close();
            throw new IOException("InputStream skip error. start: " + start + ", skip: " + skipLong);
        }

        int readed;
        // read may return fewer bytes than asked for, so keep reading until the chunk is full or
        // the stream ends.
        while (offset < size && (readed = input.read(data, offset, size-offset)) != -1) {
            offset += readed;
        }

        // The stream is closed before both errors and before a normal return, so the caller cannot
        // reuse it.
        if (offset != size) {
            input.close();
            throw new IOException("Unexpected readed size. current: " + offset + ", excepted: " + size);
        }

        input.close();

        return data;
    }
}
