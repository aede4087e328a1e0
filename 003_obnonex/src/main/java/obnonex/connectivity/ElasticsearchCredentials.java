/*
 * Builds Basic-authentication credentials for Elasticsearch with fallbacks: a blank access key
 * becomes "instance" and a blank secret key becomes the agent id. For example, agent "a1" with no
 * keys authenticates as instance/a1.
 */
package obnonex.connectivity;

import obnonex.utils.StringUtils;

public final class ElasticsearchCredentials extends Credentials {

    private static final String BASIC_AUTHENTICATION_DEFAULT_ID = "instance";

    public ElasticsearchCredentials(String accessKey, String secretKey, String agentId) {
        super(
            StringUtils.isBlank(accessKey) ? BASIC_AUTHENTICATION_DEFAULT_ID : accessKey,
            StringUtils.isBlank(secretKey) ? agentId : secretKey
        );
    }
}
