package org.jsoup.b;

import org.jsoup.nodes.d;

public class a {
    private b a;

    public a(b visitor){
        this.a=visitor;
    }

    /**
     * Walks the tree below root without recursion. The visitor's a runs on entering each node and
     * b on leaving it.
     */
    public void a(d root){
        d node = root;
        int depth = 0;

        while (node != null) {
            a.a(node, depth);
            if (node.l() > 0) {
                node = node.a(0);
                depth++;
            } else {
                while (node.p() == null && depth > 0) {
                    a.b(node, depth);
                    node = node.m();
                    depth--;
                }
                a.b(node, depth);
                // Stops here, so the walk never moves past root itself.
                if (node == root)
                    break;
                node = node.p();
            }
        }
    }
}
