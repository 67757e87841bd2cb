package unnamed;

/**
 * Called by InfoAdapter when the list nears its end and more posts may be fetched.
 */
public interface LoadMoreListener {
    void loadMore();
}
