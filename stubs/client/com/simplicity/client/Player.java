/*
 * Stand-in for the game client's Player (client.jar). Not the real class: a name and a position in
 * 1/128 of a tile from the area's base, as the launcher reads them.
 */
package com.simplicity.client;

public final class Player {
    public String name;
    public int x;
    public int y;

    Player(String name, int x, int y) {
        this.name = name;
        this.x = x;
        this.y = y;
    }
}
