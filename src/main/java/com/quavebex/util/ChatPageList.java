/*
 * Holds a private copy of a chat list and hands out copied slices of it. Slices are counted either
 * from the start (getRange) or back from the end (getLast, getLastRange). Every bound is clamped
 * to the size captured at construction.
 */
package com.quavebex.util;

import com.quavebex.entidades.pojo.MstChat;

import java.util.ArrayList;
import java.util.List;

public class ChatPageList {
    private        List<MstChat> chats = null;
    /**
     * This list's own size; all bounds use it.
     */
    private        int           totalCount;
    
    public ChatPageList(List<MstChat> chats) {
        this.totalCount = chats.size();
        this.chats    = new ArrayList<>(chats);
    }
    
    public int getTotalCount() {
        return totalCount;
    }
    
    public List<MstChat> getRange(int offset, int pageSize){
        int toIndex    = offset + pageSize;
        // Example with 10 chats: getRange(8, 5) clamps to indices 8 to 10, and getRange(12, 5)
        // clamps both bounds to 10 and returns an empty list.
        toIndex        = toIndex > totalCount ? totalCount: toIndex;
        offset         = offset > totalCount  ? totalCount: offset;
        
        return new ArrayList<>(chats.subList(offset, toIndex));
    }
    
    public List<MstChat> getLast(int size){
        int lastFirst = totalCount - size;
        // Asking for more than the list holds returns the whole list; with 10 chats, getLast(3)
        // gives indices 7 to 10.
        lastFirst     = lastFirst < 0 ? 0 : lastFirst;
        return new ArrayList<>(chats.subList(lastFirst, totalCount));
    }
    
    public List<MstChat> getLastRange(int offset, int pageSize){
        // Offset counts back from the newest end. With 10 chats, getLastRange(2, 3) returns
        // indices 5 to 8, and getLastRange(9, 3) clamps to 0 to 1. An offset past the start gives
        // an empty list.
        int fromIndex = totalCount - offset - pageSize;
        int toIndex   = totalCount - offset;
    
        fromIndex     = fromIndex < 0 ? 0 : fromIndex;
        toIndex       = toIndex < 0 ? fromIndex: toIndex;
        
        return new ArrayList<>(chats.subList(fromIndex, toIndex));
    }
    
}
