/*
 * Grid cell for PathFinder, holding its position, open or closed state, steps, score and the
 * parent link.
 */
package app.game;

final class Node {

    byte col;

    byte row;

    byte state = 0;

    int score = 0;

    int steps = 0;

    Node parent = null;

    public Node(PathFinder finder, Node previous, byte col, byte row) {
        this.col = col;
        this.row = row;
    }
}
