/*
 * Wraps an Android Cursor so its columns can be read by case-insensitive name or by index,
 * returning a default value, 0, false, "" or null when a column is unknown, out of range or SQL
 * NULL. Name lookups go through getColumnIndex, which builds a lower-cased name-to-index map the
 * first time it is called and reuses it afterwards. The caller advances rows with moveToNext and
 * calls close when done. Once close has released an open cursor, isValid, hasRows, getCount and
 * moveToNext all report no data.
 */
package com.meldetec.library.extensions.database;

import android.database.Cursor;

import java.util.Date;
import java.util.HashMap;

/**
 * The class is a auxiliar class to read a cursor, using column name adapted to lower case to find
 * them in a cursor base on his field name.
 */
public class CursorReader {

    public final static Date minDate=new Date(0);
    public final static Date maxDate=new Date((long)(253370764800000L));

    /**
     * The cursor contained in this reader
     */
    private Cursor cursor;

    // Number of columns in the cursor
    private int columnCount;

    /**
     * The hash map that contains the field name to column index relation
     */
    private HashMap<String, Integer> columnIndexes;

    /**
     * Database container
     */
    private JGDatabase database;

    /**
     * Constructor that needs the database and the cursor to construct field index only when
     * needed and then to access to the correct field in the cursor easily
     * @param cursor the database cursor
     * @param database the database container
     */
    public CursorReader(Cursor cursor, JGDatabase database){

        // Initializes the values
        this.database = database;
        this.cursor = cursor;
        // A null cursor gives zero columns, so every index-based getter treats any index as out of
        // range and returns its fallback without touching the cursor.
        columnCount=cursor!=null ? cursor.getColumnCount() : 0;

        // The column indexes will be built only when needed
        columnIndexes = null;
    }


    // Builds the lower case column name to column index map
    private void buildColumnIndex(){

        // The capacity equals the column count and the load factor is 1, so the map holds every
        // column without resizing. Names are lower-cased, so if a query returns both "Id" and
        // "ID", the map keeps only the later index.
        columnIndexes = new HashMap<>(columnCount,1);

        for(int i=0;i<columnCount;i++)
            columnIndexes.put(cursor.getColumnName(i).toLowerCase(), i);
    }


    public double getDouble(String columnName, double defaultValue) {
        int colIndex = getColumnIndex(columnName);
        // Unknown names (index -1) and SQL NULL values both yield defaultValue; only a present,
        // non-null value reaches cursor.getDouble.
        return colIndex<0 || cursor.isNull(colIndex) ? defaultValue : cursor.getDouble(colIndex);
    }


    public float getFloat(String columnName, float defaultValue) {
        int colIndex = getColumnIndex(columnName);
        return colIndex<0 || cursor.isNull(colIndex) ? defaultValue : cursor.getFloat(colIndex);
    }


    public int getInt(int columnIndex)
    {
        // The bounds check uses the column count taken at construction, so an invalid index never
        // reaches the cursor. NULL also maps to 0, so a result of 0 cannot tell NULL apart from a
        // stored zero.
        return (columnIndex>=columnCount || columnIndex < 0) || cursor.isNull(columnIndex)
                ? 0 : cursor.getInt(columnIndex);
    }


    public int getColumnIndex(String columnName){

        // The column index hasn't been build yet
        if(columnIndexes==null)
            buildColumnIndex();

        // Lower-casing here and in buildColumnIndex makes lookups case-insensitive, so "UserName"
        // and "username" find the same column.
        Integer columnIndex=columnIndexes.get(columnName.toLowerCase());

        // -1 is the missing-column sentinel that every name-based getter and hasColumn test for.
        return columnIndex != null ? columnIndex : -1;
    }


    public int getInt(String columnName, int defaultValue) {
        int colIndex = getColumnIndex(columnName);
        return colIndex<0 || cursor.isNull(colIndex) ? defaultValue : cursor.getInt(colIndex);
    }


    public JGDatabase getDatabase()
    {
        return  database;
    }


    public String getString(String columnName, String defaultValue) {
        int colIndex = getColumnIndex(columnName);

        if(colIndex<0 || cursor.isNull(colIndex))
            return defaultValue;
        else {
            String s = cursor.getString(colIndex);

            return s.length() == 0 ? "" : s;
        }
    }


    public Date getDate(int columnIndex,Date defaultValue){

        // The column is read as a double number of seconds and scaled to milliseconds. A stored
        // 1.5 becomes new Date(1500), 1.5 s after the epoch; the long cast truncates any fraction
        // below a millisecond.
        return (columnIndex>=columnCount || columnIndex < 0) || (cursor.isNull(columnIndex))
                ? defaultValue : new Date((long)(cursor.getDouble(columnIndex)*1000.));
    }


    public boolean getBoolean(String columnName, boolean defaultValue) {
        int colIndex = getColumnIndex(columnName);
        // Any non-zero integer counts as true, so 2 gives true and 0 gives false; a missing or
        // NULL column gives defaultValue.
        return colIndex>=0 && !cursor.isNull(colIndex) ? cursor.getInt(colIndex) != 0
                : defaultValue;
    }


    public int getCount()
    {
        return cursor != null ? cursor.getCount() : 0;
    }


    public long getLong(int columnIndex)
    {
        return (columnIndex >= columnCount || columnIndex < 0) || cursor.isNull(columnIndex)
                ? 0 : cursor.getLong(columnIndex);
    }


    public boolean hasColumn( String columnName )
    {
        return getColumnIndex(columnName) != -1 ;
    }


    public float getFloat( int columnIndex )
    {
        return (columnIndex>=columnCount || columnIndex < 0) || cursor.isNull(columnIndex)
                ? 0 : cursor.getFloat(columnIndex);

    }


    public int getIntByName( String columnName )
    {
        int colIndex = getColumnIndex(columnName);
        return colIndex<0 || cursor.isNull(colIndex) ? 0 : cursor.getInt(colIndex);
    }


    public boolean moveToNext(){

        // A null cursor, including one cleared by close, reads as having no further rows.
        return cursor != null && cursor.moveToNext();
    }


    public double getDouble( int columnIndex )
    {
        return (columnIndex>=columnCount || columnIndex < 0) || cursor.isNull(columnIndex)
                ? 0 : cursor.getDouble(columnIndex);

    }


    public long getLongByName( String columnName )
    {
        int colIndex = getColumnIndex(columnName);
        return colIndex<0 || cursor.isNull(colIndex) ? 0 : cursor.getLong(colIndex);
    }


    public void close(){

        // The reference is cleared only when the cursor was still open. A cursor already closed
        // elsewhere stays referenced, so isValid keeps returning true for it.
        if(cursor != null && !cursor.isClosed()){

            cursor.close();
            cursor =null;
        }
    }


    public float getFloatByName( String columnName )
    {
        int colIndex = getColumnIndex(columnName);
        return colIndex<0 || cursor.isNull(colIndex) ? 0 : cursor.getFloat(colIndex);
    }


    /**
     * False when the query failed and no cursor was made.
     */
    public boolean isValid(){

        return cursor != null;
    }


    public boolean hasRows(){

        // A cursor with zero rows is valid but has no rows, so isValid and hasRows together tell a
        // failed query from an empty result.
        return cursor != null && cursor.getCount() > 0;
    }


    public boolean getBoolean( int columnIndex )
    {
        return (columnIndex>=columnCount || columnIndex < 0) || cursor.isNull(columnIndex)
                ? false : cursor.getInt(columnIndex) != 0;

    }


    public double getDoubleByName( String columnName )
    {
        int colIndex = getColumnIndex(columnName);
        return colIndex<0 || cursor.isNull(colIndex) ? 0 : cursor.getDouble(colIndex);
    }


    public boolean isEmpty( int columnIndex )
    {
        // Out-of-range indexes and NULL count as empty; any other value is read as text and is
        // empty only when its length is 0.
        return (columnIndex>=columnCount || columnIndex < 0) || cursor.isNull(columnIndex)
                ? true : cursor.getString(columnIndex).length() == 0 ;

    }


    public String getString( int columnIndex )
    {
        // Unlike the name-based string getter, this takes no caller default: both an invalid index
        // and NULL give "".
        return (columnIndex>=columnCount || columnIndex < 0)
                ? "" : (cursor.isNull(columnIndex) ? "" : cursor.getString(columnIndex));

    }

    public boolean getBooleanByName( String columnName )
    {
        int colIndex = getColumnIndex(columnName);
        // Follows the same rule as getBoolean with a default of false; the && chain stops before
        // reading when the column is missing or NULL.
        return colIndex>=0 && !cursor.isNull(colIndex) && cursor.getInt(colIndex) != 0;
    }


    public String getStringByName( String columnName )
    {
        int colIndex = getColumnIndex(columnName);

        if(colIndex<0 || cursor.isNull(colIndex) )
            return "";
        else {
            String s = cursor.getString(colIndex);
            return s.length() == 0 ? "" : s;
        }
    }


    public byte[] getBlob( int columnIndex )
    {
        // NULL and out-of-range indexes both return null, so callers must check the result before
        // using the array.
        return (columnIndex>=columnCount || columnIndex < 0) || cursor.isNull(columnIndex)
                ? null : cursor.getBlob(columnIndex);
    }


    public Date getDateByName( String columnName  )
    {
        int colIndex=getColumnIndex(columnName);

        // Uses the same seconds-to-milliseconds conversion as getDate, but returns null rather
        // than a caller default when the column is missing or NULL.
        return (colIndex<0 || cursor.isNull(colIndex) )
                ? null : new Date((long)(cursor.getDouble(colIndex)*1000.));
    }

}
