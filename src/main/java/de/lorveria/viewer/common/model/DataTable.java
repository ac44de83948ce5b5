/*
 * Holds a two-dimensional grid of cell values with row and column labels, and converts it to and
 * from a JSON object with the keys rows, columns and data. Cells are stored as data[row][col],
 * while get takes the column first. A table is built either from explicit sizes with every cell
 * set to one integer, or from parsed JSON. The getters return the internal arrays, so changes made
 * through them alter the table.
 */
package de.lorveria.viewer.common.model;

import de.lorveria.viewer.common.json.JsonArray;
import de.lorveria.viewer.common.json.JsonObject;

/**
 * Google like Data table
 * 
 * DT := Data, Column, Row
 * 
 */
public class DataTable {

    public static final String KEY_DATA = "data";

    public static final String KEY_COLUMNS = "columns";

    public static final String KEY_ROWS = "rows";

    protected Object data[][];

    protected Object columns[];

    protected Object rows[];

    protected DataTable() {
    }

    /**
     * The grid size comes from the counts. For example, colCount 3 and rowCount 2 give 2 row
     * arrays of 3 cells, each holding cellValue.
     */
    private DataTable(final int colCount, final int rowCount, final int cellValue) {
        rows = new Object[rowCount];
        columns = new Object[colCount];
        data = new Object[rows.length][columns.length];

        for (int row = 0; row < rows.length; row++) {
            for (int col = 0; col < columns.length; col++) {
                data[row][col] = new Integer(cellValue);
            }
        }
    }

    /**
     * Create a Data table
     * 
     * @param colCount
     *            number of columns
     * @param rowCount
     *            number of rows
     * @param defaultValue
     *            values at row crossing col
     * @param rows
     *            name / number of rows
     * @param columns
     *            name / number of columns
     */
    public DataTable(final int colCount, final int rowCount, final int defaultValue, Object[] rows, Object[] columns) {
        this(colCount, rowCount, defaultValue);
        // The supplied label arrays replace the sized ones. rows.length must not exceed rowCount,
        // and columns.length must not exceed colCount, because asJSONObject loops over the label
        // lengths when reading the grid.
        this.rows = rows;
        this.columns = columns;
    }

    /**
     * Each key is optional, and a missing key leaves its array null. A JSON null row leaves a null
     * entry in data, and each row's length comes from its JSON array, so rows may differ in
     * length.
     */
    @SuppressWarnings("unchecked")
    public DataTable(JsonObject jsonObject) {

        Object tmpRows = jsonObject.getValue(KEY_ROWS);
        if (tmpRows != null) {
            // A value that is not a JsonArray makes this cast fail with ClassCastException; the
            // same holds for columns, data and each data row.
            final JsonArray operations = (JsonArray) tmpRows;
            this.rows = new Object[operations.size()];
            for (int i = 0; i < operations.size(); i++) {
                this.rows[i] = operations.getValue(i);
            }
        }

        Object tmpColumns = jsonObject.getValue(KEY_COLUMNS);
        if (tmpColumns != null) {
            final JsonArray columns = (JsonArray) tmpColumns;
            this.columns = new Object[columns.size()];
            for (int i = 0; i < columns.size(); i++) {
                this.columns[i] = columns.getValue(i);
            }
        }

        Object tmpData = jsonObject.getValue(KEY_DATA);
        if (tmpData != null) {
            final JsonArray data = (JsonArray) tmpData;
            this.data = new Object[data.size()][];
            for (int row = 0; row < data.size(); row++) {
                Object d = data.getValue(row);
                if (d != null) {
                    final JsonArray rowData = (JsonArray) d;
                    this.data[row] = new Object[rowData.size()];
                    for (int column = 0; column < rowData.size(); column++) {
                        this.data[row][column] = rowData.getValue(column);
                    }
                }
            }
        }
    }

    protected String format() {
        return asJSONObject().toJsonString();
    }

    /**
     * Writes rows, then columns, then the grid. The grid is read as data[r][c] for every row and
     * column label, so all three arrays must be set and must be at least as large as the labels.
     */
    protected JsonObject asJSONObject() {
        JsonObject jsonObject = new JsonObject();

        // write rows
        JsonArray jsonRows = new JsonArray();
        for (int i = 0; i < rows.length; i++) {
            jsonRows.getValues().add(rows[i]);
        }
        jsonObject.putValue(KEY_ROWS, jsonRows);

        // write columns
        JsonArray jsonCols = new JsonArray();
        for (int i = 0; i < columns.length; i++) {
            jsonCols.getValues().add(columns[i]);
        }
        jsonObject.putValue(KEY_COLUMNS, jsonCols);

        // data
        JsonArray jsonData = new JsonArray();

        for (int r = 0; r < rows.length; r++) {
            JsonArray jsonRow = new JsonArray();
            for (int c = 0; c < columns.length; c++) {
                jsonRow.getValues().add(data[r][c]);
            }

            jsonData.getValues().add(jsonRow);
        }

        jsonObject.putValue(KEY_DATA, jsonData);

        return jsonObject;
    }

    public Object getRow(final int row) {
        return rows[row];
    }

    /**
     * The arguments are column then row, the reverse of the storage layout. For example, get(2, 0)
     * reads data[0][2].
     */
    public Object get(final int col, final int row) {
        return data[row][col];
    }

    public Object[] getRows() {
        return rows;
    }

    public Object[] getColumns() {
        return columns;
    }

    public Object[][] getData() {
        return data;
    }
}
