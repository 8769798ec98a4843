package com.jalrorio.web.lte.db;

import java.sql.SQLException;

public interface IAtom {
	
	/**
	 * Run the transaction. If run() returns false transaction will be rollback else transaction commit.
	 * @throws SQLException if throw SQLException transaction will rollback
	 */
	boolean run() throws SQLException;
}
