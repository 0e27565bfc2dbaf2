/*
 * Demo entry point that sets up the PCM credential provider factory from command-line arguments,
 * builds a provider for one secret ARN, and fetches credentials twice, printing the code, message
 * and full object each time.
 */
import com.aliyun.pcm.credprovider.plugin.common.cred.PcmCredentials;
import com.aliyun.pcm.credprovider.plugin.common.credprovider.PcmCredentialsProvider;
import com.aliyun.pcm.credprovider.plugin.core.Options;
import com.aliyun.pcm.credprovider.plugin.core.PcmCredProviderFactory;

import java.nio.file.Files;

/**
 * 调用方示例：向 PCM server（默认是 stubs/pcm-server 的替身）取两次凭证。
 * 参数：[pcmEndpoint] [SSLCACerts] [secretArn]
 */
public class PcmExample {
    public static void main(String[] args) throws Exception {
        // Arguments are positional, so a later one can only be given along with every earlier one;
        // any missing argument falls back to the local default shown.
        String pcmEndpoint = args.length > 0 ? args[0] : "https://localhost:8443";
        String caCerts = args.length > 1 ? args[1] : "target/pcm-server/server.pem";
        String secretArn = args.length > 2 ? args[2]
                : "apsara:pcm:akid:InitAkDemo:dst_endpoint:gw-demo:sk:InitSkDemo0123456789";
        // 一次取凭证（含 3 次重试）的超时，单位毫秒；首次 TLS 握手可能超过默认的 1000 ms
        System.setProperty("PCM_TASK_DELAY", "10000");

        // Each run hands Options a new temporary directory, alongside the CA PEM path.
        Options options = new Options(Files.createTempDirectory("pcm-cred").toString(), caCerts);
        PcmCredProviderFactory.initEnvWithOptions(pcmEndpoint, null, "cn-hangzhou", "pcm-example", null, null, options);
        PcmCredentialsProvider provider = PcmCredProviderFactory.getPcmCredentialsProvider(secretArn);
        for (int i = 0; i < 2; i++) {
            PcmCredentials credentials = provider.getCredentials();
            System.out.println(credentials.getCode() + " " + credentials.getMessage());
            System.out.println(credentials);
        }
    }
}
