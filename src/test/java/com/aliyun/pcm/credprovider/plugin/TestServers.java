/*
 * Shared helpers for the integration tests. They pick a loopback port, start the HTTPS PCM server
 * from stubs/pcm-server with its secrets file, and poll until the background writer has filled a
 * credential file. ARN and ROTATING_ARN are the secret names the tests request, and each one
 * carries its own init AK and sk.
 */
package com.aliyun.pcm.credprovider.plugin;

import com.aliyun.pcm.credprovider.plugin.common.utils.FileUtils;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.nio.file.Paths;

import pcmserver.PcmServer;

// 测试公用：空闲端口、PCM server 替身（stubs/pcm-server）与它的 secrets
public class TestServers {
    public static final String ARN = "apsara:pcm:akid:InitAkDemo:dst_endpoint:gw-demo:sk:InitSkDemo0123456789";
    public static final String ROTATING_ARN =
            "apsara:pcm:akid:InitAkRotating:dst_endpoint:gw-demo:sk:InitSkRotating0123456789";

    public static int freePort() throws Exception {
        // Binding port 0 lets the OS choose a free port. The socket is closed on return so the
        // caller can bind that same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static HttpsServer startPcmServer(int port, Path workDir) throws Exception {
        // The secrets path is relative, so it resolves against the working directory and the tests
        // must run from the project root.
        return PcmServer.start(port, workDir, Paths.get("stubs/pcm-server/secrets.txt"));
    }

    // 凭证文件由后台线程写入：等它写完
    public static void awaitCredFile(String arn) throws Exception {
        File file = new File(FileUtils.CRED_DIR + FileUtils.getFileName(arn));
        // File.length() is 0 both for an empty file and a missing one, so this polls every 50 ms
        // for at most 100 tries (about 5 s) and then returns without failing. The fixed 200 ms
        // afterwards gives the writer time to finish once its first bytes appear.
        for (int i = 0; i < 100 && file.length() == 0; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
    }
}
