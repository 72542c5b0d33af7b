/*
 * Copies every row of a JDBC result set into memory when it is constructed, so later pages are
 * served from that list and not from the result set. getInitialData and getRecords both cut their
 * rows from the list through page, which clamps the start and the end to the rows held. The random
 * id names this set, so that later pages can be asked for by it.
 */
package bririria.sql;

import bririria.io.ASObject;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A pageable result set holding the rows read from a result set.
 */
public class PagedResultSet implements PageableResultSet, Serializable
{
    private String id = UUID.randomUUID().toString();

    private String[] columnNames;

    private List rows = new ArrayList();

    private int pageSize;

    public PagedResultSet(ResultSet rs, int pageSize) throws SQLException
    {
        this.pageSize = pageSize;
        ResultSetMetaData md = rs.getMetaData();
        columnNames = new String[md.getColumnCount()];
        for (int i = 0; i < columnNames.length; i++)
            columnNames[i] = md.getColumnName(i + 1);
        while (rs.next())
        {
            Object[] row = new Object[columnNames.length];
            for (int i = 0; i < row.length; i++)
                row[i] = rs.getObject(i + 1);
            rows.add(row);
        }
    }

    public String getID()
    {
        return id;
    }

    public String[] getColumnNames()
    {
        return columnNames;
    }

    public int getTotalCount()
    {
        return rows.size();
    }

    public List getInitialData()
    {
        return page(1, pageSize);
    }

    public Map getRecords(int start, int count)
    {
        ASObject records = new ASObject();
        records.put("Cursor", new Integer(start));
        records.put("Page", page(start, count));
        return records;
    }

    private List page(int start, int count)
    {
        // Start counts from 1. Clamping start - 1 to between 0 and the row count makes a start of
        // 0 or below read from the first row, and a start past the end give an empty page; with 3
        // rows and start 5, from is 3 and the page is empty.
        int from = Math.min(Math.max(start - 1, 0), rows.size());
        // The end is summed as a long so that a huge count cannot overflow. With 3 rows, start 3
        // and count 2: from is 2 and the end is min(4, 3) = 3, so the page holds one row. The copy
        // keeps the page apart from rows.
        return new ArrayList(rows.subList(from, (int)Math.min((long)from + count, rows.size())));
    }
}
