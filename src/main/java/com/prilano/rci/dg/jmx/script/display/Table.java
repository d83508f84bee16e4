package com.prilano.rci.dg.jmx.script.display;

import java.util.ArrayList;
import java.util.List;

/**
 * A trivial implementation of a text-base table, allow for headers and rows.
 *
 */
public class Table {

    // Header descriptions
    String[] headers;
    
    // Column widths
    int[] widths;
    
    // Cell format specifiers (appended after '%')
    String[] formats;
    
    // Rows
    List<List<Object>> rows = new ArrayList<List<Object>>();
    
    /**
     * The three arrays are parallel and indexed by column. headers.length sets the column count,
     * so widths and formats need at least that many entries. The arrays are kept by reference, not
     * copied.
     */
    public Table(String[] headers, int[] widths, String[] formats) {
        super();
        this.headers = headers;
        this.widths = widths;
        this.formats = formats;
    }

    /**
     * Adds one new row to the table
     * @param row fields for the new row
     */
    public void addRow(List<Object> row) {
        rows.add(row);
    }
    
    /**
     * Prints the table to the System.out   
     */
    public void print() {        
        String line = generateLine();        
        System.out.println(line);
        
        String headerFormat = generateHeaderFormat();
        System.out.println(String.format(headerFormat, (Object[]) headers));
        
        System.out.println(line);
        
        String rowFormat = generateRowFormat();
        for (List<Object> row: rows) {
            // Each row needs at least one value per column, or String.format throws
            // MissingFormatArgumentException. Any extra values are ignored.
            System.out.println(String.format(rowFormat, row.toArray(new Object[0])));
        }
        
        System.out.println(line);
        
        // trailing line separator
        System.out.println();
    }

    // Generate "+--+--+--" line to show top of table
    private String generateLine() {
        StringBuilder strbld = new StringBuilder("+");
        final int max = headers.length;
        for (int i = 0; i < max; i++) {
            int width = widths[i];
            // Two extra dashes cover the one space on each side of a cell, so width 10 gives 12
            // dashes.
            for (int j = 0; j < width + 2; j++) {
                strbld.append("-");
            }
            strbld.append("+");
        }
        return strbld.toString();
    }

    // Generate "| %s |  %s  |" format to show rows
    private String generateRowFormat() {
        StringBuilder strbld = new StringBuilder("|");
        final int max = headers.length;
        for (int i = 0; i < max; i++) {
            // The width is not applied here, so formats[i] must carry its own width (for example
            // "-10s") to line up with the separator.
            strbld.append(" %" + formats[i] + " |");
        }
        return strbld.toString();
    }

    // generate "| %-10s | %-20s |" to show header
    private String generateHeaderFormat() {
        StringBuilder strbld = new StringBuilder("|");
        final int max = headers.length;
        for (int i = 0; i < max; i++) {
            // The header is left-justified and padded to widths[i]. A longer header is not cut, so
            // it pushes past the border.
            strbld.append(" %-" + widths[i] + "s |");
        }
        return strbld.toString();
    }

}
