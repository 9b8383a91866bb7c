package searchapi;

/**
 * The search service a site's search screen may keep (SearchActivity_SV holds a field of it); the
 * first commit calls none of its members, and the screen searches through its pages.
 */
public interface SearchApi {
}
