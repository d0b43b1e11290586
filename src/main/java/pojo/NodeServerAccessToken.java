/*
 * Holds an access token reply with its type, lifetime in seconds as an int, and scope.
 */
package pojo;

public class NodeServerAccessToken {
    public String access_token;
    public String token_type;
    public int expires_in;
    public String scope;
}
