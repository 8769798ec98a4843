package com.jalrorio.web.lte.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.dbutils.handlers.AbstractListHandler;

public class RecordListHandler extends AbstractListHandler<Record> {
	private int colCase = -1;
    // Note: This class is immutable, thus thread-safe

    /**
     * RowProcessor implementation to use when converting rows into Maps.
     */
    private final RecordRowProcessor convert;

    /**
     * Creates a new instance of RecordListHandler using a
     * BasicRowProcessor for conversion.
     */
    public RecordListHandler() {
        this(RecordHandler.ROW_PROCESSOR);
    }

    /**
     * Creates a new instance of RecordListHandler using a
     * BasicRowProcessor for conversion.
     * @param colCase -1 for the default map, 0 for the native map, otherwise the upper-case map
     */
    public RecordListHandler(int colCase) {
        this(RecordHandler.ROW_PROCESSOR);
        this.colCase=colCase;
    }

    /**
     * Creates a new instance of RecordListHandler.
     * @param convert The RowProcessor implementation
     * to use when converting rows into Maps.
     */
    public RecordListHandler(RecordRowProcessor convert) {
        super();
        this.convert = convert;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected Record handleRow(ResultSet rs) throws SQLException {
    	Map<String, Object> columns = (colCase == -1) ? convert.toMap(rs) : ((colCase==0) ? convert.toNativeMap(rs)
				: convert.toUpperMap(rs));
    	Record record = new Record();
    	record.setColumnsMap(columns);
        return record;
    }

}
