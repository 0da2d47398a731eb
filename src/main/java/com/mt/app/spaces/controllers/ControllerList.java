package com.mt.app.spaces.controllers;

import java.util.ArrayList;

/**
 * A page of items that a controller loaded. full stays true while the server may hold more items
 * after this page; a controller clears it on a short or last page, and RecyclerController then
 * stops asking for more.
 */
public class ControllerList<T> extends ArrayList<T> {
    public boolean full = true;

    public boolean isFull() {
        return full;
    }

    public void setFull(boolean full) {
        this.full = full;
    }
}
