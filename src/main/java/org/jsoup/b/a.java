package org.jsoup.b;

import org.jsoup.nodes.Node;

public class a {
    private b a;

    public a(b visitor){
        this.a=visitor;
    }

    /**
     * Walks the tree below root without recursion. The visitor's a runs on entering each node and
     * b on leaving it.
     */
    public void a(Node root){
        Node node = root;
        int depth = 0;

        while (node != null) {
            a.a(node, depth);
            if (node.childNodeSize() > 0) {
                node = node.childNode(0);
                depth++;
            } else {
                while (node.nextSibling() == null && depth > 0) {
                    a.b(node, depth);
                    node = node.parentNode();
                    depth--;
                }
                a.b(node, depth);
                // Stops here, so the walk never moves past root itself.
                if (node == root)
                    break;
                node = node.nextSibling();
            }
        }
    }
}
