package org.jsoup.b;

import org.jsoup.nodes.d;

/**
 * Callbacks for the walk in a. Depth is 0 at the root passed to it.
 */
public interface b {

    void a(d node, int depth);
    void b(d node, int depth);
}
