/*
 * Finds a grid route for a battle unit with a best-first search, all from the constructor.
 * initNodes builds one node per cell and opens the start. search expands the cheapest open node
 * until the target is closed or nothing stays open, and buildPath follows parent links back from
 * the target. The result sits in path as byte[]{col, row} steps after the start up to the target,
 * and stays empty when the target was not reached. A cell can be entered when the unit's world
 * reports it walkable and it is not a listed blocked cell, though the target may be listed.
 */
package app.game;

import actors.BattleUnit;
import java.util.Vector;

public final class PathFinder {

    /**
     * Steps in walking order; the start cell is never included because the start node has no
     * parent.
     */
    public Vector path;

    private BattleUnit unit;

    /**
     * Each entry is a {column, row} offset tried from the current node.
     */
    private byte[][] moves;

    /**
     * Only its dimensions are read, bounding the grid to costMap.length rows and costMap[0].length
     * columns.
     */
    private int[][] costMap;

    private Vector openList;

    private Vector closedList;

    private Vector blocked;

    /**
     * Indexed [row][col]; the start node is a separate object outside this grid.
     */
    private Node[][] nodes;

    private Node current;

    private byte startCol;

    private byte startRow;

    private byte targetCol;

    private byte targetRow;

    public PathFinder(BattleUnit unit, Vector blockedCells, byte startCol, byte startRow, byte targetCol, byte targetRow, byte[][] moves, int[][] costMap) {
        this.startCol = startCol;
        this.startRow = startRow;
        this.targetCol = targetCol;
        this.targetRow = targetRow;
        this.unit = unit;
        this.moves = moves;
        this.costMap = costMap;
        this.openList = new Vector(10);
        this.closedList = new Vector(10);
        this.blocked = blockedCells;
        this.initNodes();
        this.search();
        this.buildPath();
    }

    private void initNodes() {
        this.openList.removeAllElements();
        this.closedList.removeAllElements();
        this.nodes = new Node[this.costMap.length][this.costMap[0].length];

        byte row;
        byte col;
        for (row = 0; row < this.costMap.length; ++row) {
            for (col = 0; col < this.costMap[0].length; ++col) {
                this.nodes[row][col] = new Node(this, null, col, row);
            }
        }

        // The start gets its own node with zero steps, so its neighbours get 1 step. Its maximal
        // score only sets its place in the still empty open list.
        this.current = new Node(this, null, this.startCol, this.startRow);
        this.current.score = Integer.MAX_VALUE;
        this.insertOpen(this.current);
    }

    private void buildPath() {
        this.path = new Vector(10);

        Node node;
        // Stops at the start node, whose parent is null. If start equals target, the grid's target
        // node is never closed and the path stays empty.
        for (node = this.nodes[this.targetRow][this.targetCol]; this.nodes[this.targetRow][this.targetCol].state == 2 && node.parent != null; node = node.parent) {
            this.path.insertElementAt(new byte[]{node.col, node.row}, 0);
        }

    }

    /**
     * Keeps openList sorted by ascending score, with a new node placed before existing equal
     * scores. Inserting 5 into [3, 5, 8] stops at index 1 and gives [3, 5new, 5, 8].
     */
    private void insertOpen(Node node) {
        node.state = 1;
        if (this.openList.size() == 0) {
            this.openList.addElement(node);
        } else if (node.score <= ((Node) this.openList.elementAt(0)).score) {
            this.openList.insertElementAt(node, 0);
        } else {
            int n = 1;
            while (n < this.openList.size() && ((Node) this.openList.elementAt(n)).score < node.score) {
                ++n;
            }
            this.openList.insertElementAt(node, n);
        }

    }

    // A*-style search; node state 0 = unvisited, 1 = open, 2 = closed
    private void search() {
        while (true) {
            if (this.current.col == this.targetCol && this.current.row == this.targetRow) {
                if (this.current.state != 2) {
                    this.current.state = 2;
                    this.closedList.addElement(this.current);
                }
                return;
            }

            for (int move = 0; move < this.moves.length; ++move) {
                byte col = (byte) (this.moves[move][0] + this.current.col);
                byte row = (byte) (this.moves[move][1] + this.current.row);
                if (col >= 0 && col < this.costMap[0].length && row >= 0 && row < this.costMap.length && (col != this.current.col || row != this.current.row) && this.unit.world.isWalkable(col, row)) {
                    boolean isBlocked = false;

                    for (int n = 0; n < this.blocked.size(); ++n) {
                        byte[] cell = (byte[]) this.blocked.elementAt(n);
                        // A listed cell blocks only when it is not the target, so a route can end
                        // on an occupied target cell.
                        if (col == cell[0] && row == cell[1] && (cell[0] != this.targetCol || cell[1] != this.targetRow)) {
                            isBlocked = true;
                            break;
                        }
                    }

                    if (!isBlocked) {
                        Node next = this.nodes[row][col];
                        if (next.state != 2) {
                            if (next.state == 0) {
                                next.state = 1;
                                next.parent = this.current;
                                this.updateScore(next);
                                this.insertOpen(next);
                            } else {
                                Node oldParent = next.parent;
                                next.parent = this.current;
                                int oldScore = next.score;
                                this.updateScore(next);
                                if (next.score > oldScore) {
                                    next.parent = oldParent;
                                    this.updateScore(next);
                                } else {
                                    this.openList.removeElement(next);
                                    this.insertOpen(next);
                                }
                            }
                        }
                    }
                }
            }

            this.openList.removeElement(this.current);
            // With no open node left, the search ends without closing the target, and buildPath
            // reads that as no route.
            if (this.openList.size() == 0) {
                return;
            }

            this.closedList.addElement(this.current);
            this.current.state = 2;
            // The open list's head has the lowest score and is expanded next.
            this.current = this.openList.size() == 0 ? null : (Node) this.openList.elementAt(0);
        }
    }

    /**
     * Score is the steps from the start plus the Manhattan distance to the target. At (3, 2) with
     * target (5, 5) and a parent at 1 step, steps becomes 2 and score becomes 2 + 5 = 7.
     */
    private void updateScore(Node node) {
        int colDistance = Math.abs(node.col - this.targetCol);
        int rowDistance = Math.abs(node.row - this.targetRow);
        rowDistance = Math.abs(colDistance + rowDistance);
        node.steps = node.parent.steps + 1;
        node.score = node.steps + rowDistance;
    }
}
