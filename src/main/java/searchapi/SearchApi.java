package searchapi;

/**
 * The search service a site's search screen may keep (SearchActivity_SV holds a field of it); no
 * code calls its members, and the screen searches through its pages.
 */
public interface SearchApi {
}
