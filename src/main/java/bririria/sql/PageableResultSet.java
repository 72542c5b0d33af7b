package bririria.sql;

import java.util.List;
import java.util.Map;

/**
 * A result set that is sent to the client a page at a time. It is kept in
 * the session under its id, and the client asks for further pages by it.
 */
public interface PageableResultSet
{
    public String getID();

    public String[] getColumnNames();

    public int getTotalCount();

    /**
     * Returns the rows of the first page, each an array.
     */
    public List getInitialData();

    /**
     * Returns a page: {Cursor: start, Page: the rows as arrays}.
     *
     * @param start the first row, counted from 1
     * @param count the number of rows
     */
    public Map getRecords(int start, int count);
}
