/*
 * Keeps one shared Elasticsearch high-level REST client for the process, built lazily from the hr
 * server configuration. getClient pings the server on each call and rebuilds the client when the
 * ping fails or throws, while closeClient releases it. Both methods synchronize on the class, so a
 * close and a rebuild never interleave.
 */
package kd.hr.hrptmc.business.center.es;

import java.io.IOException;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.EsCommonUtils;

import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;

public class ElasticsearchClientUtil {
    private static final Log LOGGER = LogFactory.getLog(ElasticsearchClientUtil.class);
    /**
     * Shared by all callers and only touched inside the two synchronized methods.
     */
    private static RestHighLevelClient client = null; // 客户端链接

    private ElasticsearchClientUtil() {
    }

    /**
     * 获取es rest client
     */
    public static synchronized RestHighLevelClient getClient() {
        if (client == null) {
            client = createClient();
        }
        try {
            // Each call costs a round trip, but a client that stops answering is closed and
            // replaced before being returned.
            boolean ping = client.ping(RequestOptions.DEFAULT);
            if(!ping){
                closeClient();
                client = createClient();
            }
        } catch (IOException e) {
            closeClient();
            client = createClient();
        }
        return client;
    }

    /**
     * 创建ES连接
     */
    private static RestHighLevelClient createClient() {
        Map<String, String>  configMap = EsCommonUtils.getServerConfig("hr");
        return RptCenterEsAccess.createRestHighLevelClient(configMap);
    }

    /**
     * 关闭es rest client
     */
    public static synchronized void closeClient() {
            if (null != client) {
                try {
                    client.close();
                    // Cleared only after a successful close; if close throws, the error is logged
                    // and the old reference remains.
                    client = null;
                } catch (Exception e) {
                    LOGGER.error(e);
                }
            }
    }
}
