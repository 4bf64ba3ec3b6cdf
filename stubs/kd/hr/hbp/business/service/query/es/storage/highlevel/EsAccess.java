// Stand-in for the HR module's EsAccess (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.query.es.storage.highlevel;

import java.io.IOException;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.hr.hbp.common.model.query.BosEsErrorCode;

import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.rest.RestStatus;

/**
 * Index administration on a search server through its REST client.
 */
public class EsAccess {

    private EsAccess() {
    }

    public static boolean isIndexExist(RestHighLevelClient client, String indexName) {
        try {
            return client.indices().exists(new GetIndexRequest(indexName), RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new KDException(e, BosEsErrorCode.esException, new Object[]{e.getMessage()});
        }
    }

    /** Creates the index with the settings; true when the server acknowledged it. */
    public static boolean createIndex(RestHighLevelClient client, String indexName, Map<String, Object> settings) {
        CreateIndexRequest request = new CreateIndexRequest(indexName);
        if (settings != null && !settings.isEmpty()) {
            request.settings(settings);
        }
        try {
            return client.indices().create(request, RequestOptions.DEFAULT).isAcknowledged();
        } catch (IOException e) {
            throw new KDException(e, BosEsErrorCode.esException, new Object[]{e.getMessage()});
        }
    }

    /** Deletes the index; false when it does not exist or the server did not acknowledge. */
    public static boolean deleteIndex(RestHighLevelClient client, String indexName) {
        try {
            return client.indices().delete(new DeleteIndexRequest(indexName), RequestOptions.DEFAULT).isAcknowledged();
        } catch (ElasticsearchStatusException e) {
            if (e.status() == RestStatus.NOT_FOUND) {
                return false;
            }
            throw new KDException(e, BosEsErrorCode.esException, new Object[]{e.getMessage()});
        } catch (IOException e) {
            throw new KDException(e, BosEsErrorCode.esException, new Object[]{e.getMessage()});
        }
    }
}
