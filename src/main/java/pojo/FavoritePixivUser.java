package pojo;

/**
 * An artist as kept in the local artist list: what PixivAppApi.PixivAAUser is built from.
 */
public class FavoritePixivUser {
    public long id;
    public String name;
    public String account;
    public String profileImage;
}
