package com.jalrorio.web.lte.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.dbutils.ResultSetHandler;

public class RecordHandler implements ResultSetHandler<Record> {
	private int colCase = -1;
    // Note: This class is immutable, thus thread-safe
	
    static final RecordRowProcessor ROW_PROCESSOR = new RecordRowProcessor();

    /**
     * RowProcessor implementation to use when converting rows into Maps.
     */
    private final RecordRowProcessor convert;

    /**
     * Creates a new instance of RecordHandler using a BasicRowProcessor for conversion.
     */
    public RecordHandler() {
        this(ROW_PROCESSOR);
    }
    
    /**
     * Creates a new instance of RecordHandler using a BasicRowProcessor for conversion.
     * @param colCase -1 for the default map, 0 for the native map, otherwise the upper-case map
     */
    public RecordHandler(int colCase) {
        this(ROW_PROCESSOR);
        this.colCase=colCase;
    }

    /**
     * Creates a new instance of RecordHandler.
     * @param convert The RowProcessor implementation to use when converting rows
     * into Maps.
     */
    public RecordHandler(RecordRowProcessor convert) {
        this.convert = convert;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Record handle(ResultSet rs) throws SQLException {
    	Map<String, Object> columns = rs.next() ? 
    			   (colCase == -1) ? convert.toMap(rs) : ((colCase==0) ? convert.toNativeMap(rs)
    					   							: convert.toUpperMap(rs))
    			 : null; 
    	Record record = new Record();
    	record.setColumnsMap(columns);
        return record;
    }
}
