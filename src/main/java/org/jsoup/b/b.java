package org.jsoup.b;

import org.jsoup.nodes.Node;

/**
 * Callbacks for the walk in a. Depth is 0 at the root passed to it.
 */
public interface b {

    void a(Node node, int depth);
    void b(Node node, int depth);
}
