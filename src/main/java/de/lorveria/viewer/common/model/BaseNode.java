/*
 * A plain tree node holding a name, a child list, an attribute map and expanded and selected
 * flags. DateNode extends it.
 */
package de.lorveria.viewer.common.model;

import java.util.ArrayList;
import java.util.HashMap;

public class BaseNode implements Node2 {
    
    /**
     * getChildren returns this list itself, so callers add and remove children directly on it.
     */
    final ArrayList<Node2> children = new ArrayList<Node2>();
    
    /**
     * Nothing in this class writes to the map, so only subclasses or same-package code can fill
     * it. getAttribute returns null for any missing key.
     */
    protected HashMap<String, Object> attributes = new HashMap<String, Object>();
    
    protected String name;
    
    private boolean expanded = false;
    private boolean selected = false;

    @Override
    public String toString() {
        // Returns null until setName has been called.
        return name;
    }

    @Override
    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    @Override
    public ArrayList<Node2> getChildren() {
        return children;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
    
    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void setExpanded(boolean expand) {
        this.expanded = expand;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
