/*
 * The contract for tree nodes: a name, a child list, keyed attributes, and expanded and selected
 * state. Its string constants are implicitly static, as all interface fields are.
 */
package de.lorveria.viewer.common.model;

import java.util.ArrayList;

public interface Node2 {
    
    Object getAttribute(String key);

    /**
     * Returns a concrete ArrayList; BaseNode hands out its live list, so changes to it affect the
     * node.
     */
    ArrayList<Node2> getChildren();

    void setName(String title);

    String getName();
    
    boolean isExpanded();

    void setExpanded(boolean expand);

    boolean isSelected();

    void setSelected(boolean selected);

    public final String DATE = "date";
    public final String TS = "ts";
    public final String FILE_SIZE = "fileSize";
    public final String FILE_NAME = "fileName";
    public final String DESC = "desc";
    public final String INFO = "info";
    public final String KEY = "key";
    public final String FILE_TYPE = "fileType";
    public final String AVAILABLE = "available";
    public final String TEMP_FILE_NAME = "tempFileName";
}
