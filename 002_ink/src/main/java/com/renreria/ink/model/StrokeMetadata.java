/*
 * Holds the pen identifier and creator name attached to a stroke. Equality and hashing cover both
 * fields, so equal instances can serve as one map key when strokes are grouped by metadata.
 */
package com.renreria.ink.model;

public class StrokeMetadata {
    private long penId;
    private String creator;
    
    public StrokeMetadata() {
    }
    
    /**
     * Copies the pen id and creator from another instance, which must not be null.
     */
    public StrokeMetadata(StrokeMetadata rhs) {
        this(rhs.penId, rhs.creator);
    }
    
    public StrokeMetadata(long penId, String creator) {
        this(penId, creator, 0L);
    }
    
    public StrokeMetadata(long penId, String creator, long timestamp) {
        this.penId = penId;
        this.creator = creator;
    }
    
    public long getPenId() {
        return penId;
    }
    
    public void setPenId(long penId) {
        this.penId = penId;
    }
    
    public String getCreator() {
        return creator;
    }
    
    public void setCreator(String creator) {
        this.creator = creator;
    }
    
    @Override
    public boolean equals(Object other) {
        if (other == null || !(other instanceof StrokeMetadata)) {
            return false;
        }
        
        StrokeMetadata metaOther = (StrokeMetadata) other;
        // Equal only when the pen ids match and the creators are either both null or equal
        // strings.
        if (this.penId != metaOther.penId 
                || !((this.creator == null && metaOther.creator == null) 
                  || (this.creator != null && this.creator.equals(metaOther.creator)))) {
            return false;
        }
        
        return true;
    }
    
    @Override
    public int hashCode() {
        int hash = 13;
        // Folds the 64-bit pen id into an int by xoring its high and low halves, then mixes in the
        // creator hash, with 0 for null, to stay consistent with equals.
        hash = 43*hash + (int) ((this.penId ^ (this.penId >>> 32)));
        hash = 43*hash + (creator != null ? creator.hashCode() : 0);
        
        return hash;
    }
}
