/*
 * Reads and writes credential files under a configurable directory, using file locks so that a
 * writer holding an exclusive lock and readers holding shared locks do not interleave. Each file
 * is named by the SHA-256 hex digest of a secret ARN. writeFile creates the directory and the
 * file, then locks and replaces the contents. readFile takes a shared lock and returns the whole
 * file, or null. setDefaultCredDir must run before writes for an environment-supplied directory to
 * be the one writeFile creates.
 */
package com.aliyun.pcm.credprovider.plugin.common.utils;

import com.aliyun.pcm.credprovider.plugin.common.environment.PcmEnv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {

  /**
   * Mutable and relative by default, so it resolves against the working directory.
   * setDefaultCredDir replaces it only with a non-empty environment value.
   */
  public static String CRED_DIR = "./pcm/.cred/";
  private static Logger log = LoggerFactory.getLogger(FileUtils.class);

  public static void createDirIfNotExist(String dirPath) {
    File dir = new File(dirPath);
    if (!dir.exists() && !dir.mkdirs()) {
      log.warn("Failed to create directory: {}", dirPath);
    }
  }

  public static boolean exists(String filePath) {
    File file = new File(filePath);
    return file.exists();
  }

  public static void createFileIfNotExist(String filePath) {
    File file = new File(filePath);
    if (!file.exists()) {
      try {
        if (!file.createNewFile()) {
          log.warn("Failed to create file: {}", filePath);
        }
      } catch (IOException e) {
        log.warn("Error creating file: {}", filePath, e);
      }
    }
  }

  public static void writeFile(byte[] content, String credFilePath) {
    File file = new File(credFilePath);
    // Only CRED_DIR is created, not the parent of credFilePath. If that parent is some other
    // missing directory, the open below fails and the failure is only logged.
    FileUtils.createDirIfNotExist(CRED_DIR);
    FileUtils.createFileIfNotExist(credFilePath);
    FileChannel channel = null;
    FileLock lock = null;
    // 追加方式打开，取得锁后再清空，读者不会看到被提前清空的文件
    try (FileOutputStream fos = new FileOutputStream(file, true)) {
      channel = fos.getChannel();
      // Blocks until an exclusive lock on the whole file is granted. Within one JVM an overlapping
      // lock throws OverlappingFileLockException, which the catch below logs.
      lock = channel.lock();
      channel.truncate(0);
      fos.write(content);
      fos.flush();
    } catch (Exception e) {
      log.warn("Failed to write file: {}", e.getMessage());
    } finally {
      // Try-with-resources has already closed the stream, and with it the channel and its lock.
      // The helper therefore finds the lock invalid, and closing again does nothing.
      if (lock != null) {
        releaseLockAndChannel(lock, channel);
      }
    }
  }

  public static byte[] readFile(String credFilePath) {
    FileChannel channel = null;
    FileLock lock = null;
    try (FileInputStream fis = new FileInputStream(credFilePath)) {
      channel = fis.getChannel();
      // A shared lock from 0 over Long.MAX_VALUE bytes still covers the file if it grows. The
      // read-only channel from the input stream permits only shared locks.
      lock = channel.lock(0, Long.MAX_VALUE, true);
      // Reads through a separate path-based stream, while the shared lock held on the other
      // channel keeps the exclusive-locking writer out.
      return Files.readAllBytes(Paths.get(credFilePath));
    } catch (Exception e) {
      log.warn("Failed to read file: {}", e.getMessage());
    } finally {
      if (lock != null) {
        releaseLockAndChannel(lock, channel);
      }
    }
    // Null covers a missing file, a lock failure and a read error alike, and each is only logged.
    return null;
  }

  private static void releaseLockAndChannel(FileLock lock, FileChannel channel) {
    if (channel != null) {
      try {
        if (lock != null && lock.isValid()) {
          lock.release();
        }
      } catch (IOException e) {
        log.warn("Failed to release lock: ", e);
      } finally {
        try {
          channel.close();
        } catch (IOException e) {
          log.warn("Failed to close file channel: ", e);
        }
      }
    }
  }

  /**
   * Each byte is masked to 0..255 and written as two lowercase hex digits, for example -1 becomes
   * ff. A 32-byte digest therefore gives 64 characters.
   */
  private static String bytesToHex(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
      sb.append(String.format("%02x", b & 0xff));
    }
    return sb.toString();
  }

  public static void setDefaultCredDir() {
    if (PcmEnv.getCredDir() == null || PcmEnv.getCredDir().isEmpty()) {
      return;
    }
    CRED_DIR = PcmEnv.getCredDir();
  }

  /**
   * SneakyThrows lets the checked NoSuchAlgorithmException escape without a throws clause. The
   * same ARN always maps to the same 64-character name.
   */
  @SneakyThrows
  public static String getFileName(String secretArn) {
    // 创建SHA-256摘要对象
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    // 对Secret ARN进行哈希
    byte[] hashBytes = digest.digest(secretArn.getBytes(StandardCharsets.UTF_8));
    // 将哈希值字节数组转换为十六进制字符串
    return bytesToHex(hashBytes);
  }
}
